/*
 * Dagger factory for PickedMediaImporterImpl, which combines a picked-URI reader, a MediaStore
 * writer, the media item DAO, the media library, the content hasher and a Clock. The six providers
 * are held unresolved until get() runs. get() reads them in constructor order and passes them to
 * newInstance. Sharing of any dependency between importers is decided by each provider's scope,
 * not here.
 */
package com.altalin.data.media;

import com.altalin.data.local.dao.MediaItemDao;
import com.altalin.data.transfer.MediaStoreWriter;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class PickedMediaImporterImpl_Factory implements Factory<PickedMediaImporterImpl> {
  private final Provider<PickedUriReader> pickedUriReaderProvider;

  private final Provider<MediaStoreWriter> mediaStoreWriterProvider;

  private final Provider<MediaItemDao> mediaItemDaoProvider;

  private final Provider<MediaLibrary> mediaLibraryProvider;

  private final Provider<MediaContentHasher> mediaContentHasherProvider;

  private final Provider<Clock> clockProvider;

  public PickedMediaImporterImpl_Factory(Provider<PickedUriReader> pickedUriReaderProvider,
      Provider<MediaStoreWriter> mediaStoreWriterProvider,
      Provider<MediaItemDao> mediaItemDaoProvider, Provider<MediaLibrary> mediaLibraryProvider,
      Provider<MediaContentHasher> mediaContentHasherProvider, Provider<Clock> clockProvider) {
    this.pickedUriReaderProvider = pickedUriReaderProvider;
    this.mediaStoreWriterProvider = mediaStoreWriterProvider;
    this.mediaItemDaoProvider = mediaItemDaoProvider;
    this.mediaLibraryProvider = mediaLibraryProvider;
    this.mediaContentHasherProvider = mediaContentHasherProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public PickedMediaImporterImpl get() {
    // Resolves all six providers on every call, so each call produces a distinct importer.
    return newInstance(pickedUriReaderProvider.get(), mediaStoreWriterProvider.get(), mediaItemDaoProvider.get(), mediaLibraryProvider.get(), mediaContentHasherProvider.get(), clockProvider.get());
  }

  public static PickedMediaImporterImpl_Factory create(
      Provider<PickedUriReader> pickedUriReaderProvider,
      Provider<MediaStoreWriter> mediaStoreWriterProvider,
      Provider<MediaItemDao> mediaItemDaoProvider, Provider<MediaLibrary> mediaLibraryProvider,
      Provider<MediaContentHasher> mediaContentHasherProvider, Provider<Clock> clockProvider) {
    // Used by component code to obtain the factory; it only stores the providers and resolves none
    // of them.
    return new PickedMediaImporterImpl_Factory(pickedUriReaderProvider, mediaStoreWriterProvider, mediaItemDaoProvider, mediaLibraryProvider, mediaContentHasherProvider, clockProvider);
  }

  public static PickedMediaImporterImpl newInstance(PickedUriReader pickedUriReader,
      MediaStoreWriter mediaStoreWriter, MediaItemDao mediaItemDao, MediaLibrary mediaLibrary,
      MediaContentHasher mediaContentHasher, Clock clock) {
    // Direct path for callers that already hold the six dependencies, skipping the providers.
    return new PickedMediaImporterImpl(pickedUriReader, mediaStoreWriter, mediaItemDao, mediaLibrary, mediaContentHasher, clock);
  }
}

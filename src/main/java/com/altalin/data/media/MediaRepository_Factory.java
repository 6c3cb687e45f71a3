/*
 * Dagger factory for MediaRepository, which needs eight dependencies: the database, two DAOs, the
 * media data source, a scan state store, a content hasher, a thumbnail store and a Clock. Each
 * provider stays unresolved until get() runs. get() then reads all eight in a fixed order and
 * hands them to newInstance, which calls the constructor. Whether a DAO or the database is shared
 * between calls depends on how each provider is scoped, not on this class.
 */
package com.altalin.data.media;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.MediaItemDao;
import com.altalin.data.local.dao.OriginalRequestDao;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class MediaRepository_Factory implements Factory<MediaRepository> {
  private final Provider<AltaLinDatabase> databaseProvider;

  private final Provider<MediaItemDao> mediaItemDaoProvider;

  private final Provider<OriginalRequestDao> originalRequestDaoProvider;

  private final Provider<MediaStoreDataSource> dataSourceProvider;

  private final Provider<ScanStateStore> scanStateStoreProvider;

  private final Provider<MediaContentHasher> mediaContentHasherProvider;

  private final Provider<ThumbnailStore> thumbnailStoreProvider;

  private final Provider<Clock> clockProvider;

  public MediaRepository_Factory(Provider<AltaLinDatabase> databaseProvider,
      Provider<MediaItemDao> mediaItemDaoProvider,
      Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<MediaStoreDataSource> dataSourceProvider,
      Provider<ScanStateStore> scanStateStoreProvider,
      Provider<MediaContentHasher> mediaContentHasherProvider,
      Provider<ThumbnailStore> thumbnailStoreProvider, Provider<Clock> clockProvider) {
    this.databaseProvider = databaseProvider;
    this.mediaItemDaoProvider = mediaItemDaoProvider;
    this.originalRequestDaoProvider = originalRequestDaoProvider;
    this.dataSourceProvider = dataSourceProvider;
    this.scanStateStoreProvider = scanStateStoreProvider;
    this.mediaContentHasherProvider = mediaContentHasherProvider;
    this.thumbnailStoreProvider = thumbnailStoreProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public MediaRepository get() {
    // Every call resolves all eight providers again and builds a new MediaRepository; nothing is
    // cached here.
    return newInstance(databaseProvider.get(), mediaItemDaoProvider.get(), originalRequestDaoProvider.get(), dataSourceProvider.get(), scanStateStoreProvider.get(), mediaContentHasherProvider.get(), thumbnailStoreProvider.get(), clockProvider.get());
  }

  public static MediaRepository_Factory create(Provider<AltaLinDatabase> databaseProvider,
      Provider<MediaItemDao> mediaItemDaoProvider,
      Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<MediaStoreDataSource> dataSourceProvider,
      Provider<ScanStateStore> scanStateStoreProvider,
      Provider<MediaContentHasher> mediaContentHasherProvider,
      Provider<ThumbnailStore> thumbnailStoreProvider, Provider<Clock> clockProvider) {
    // The static form is what component code calls to obtain this factory. It only stores the
    // providers and resolves none of them.
    return new MediaRepository_Factory(databaseProvider, mediaItemDaoProvider, originalRequestDaoProvider, dataSourceProvider, scanStateStoreProvider, mediaContentHasherProvider, thumbnailStoreProvider, clockProvider);
  }

  public static MediaRepository newInstance(AltaLinDatabase database, MediaItemDao mediaItemDao,
      OriginalRequestDao originalRequestDao, MediaStoreDataSource dataSource,
      ScanStateStore scanStateStore, MediaContentHasher mediaContentHasher,
      ThumbnailStore thumbnailStore, Clock clock) {
    // Direct construction path for callers that already hold all eight objects, bypassing the
    // providers entirely.
    return new MediaRepository(database, mediaItemDao, originalRequestDao, dataSource, scanStateStore, mediaContentHasher, thumbnailStore, clock);
  }
}

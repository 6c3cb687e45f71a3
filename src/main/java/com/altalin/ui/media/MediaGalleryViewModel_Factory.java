/*
 * Builds MediaGalleryViewModel instances for dependency injection. The constructor, or the static
 * create method, stores one Provider per dependency, and each call to get() asks every provider
 * for a value and passes the thirteen results to newInstance, which calls the view model
 * constructor in the same fixed order. Because get() resolves the providers on every call, each
 * call yields a new view model, and dependencies are shared between view models only when their
 * providers return the same object.
 */
package com.altalin.ui.media;

import com.altalin.analytics.Analytics;
import com.altalin.data.local.dao.OriginalRequestDao;
import com.altalin.data.media.MediaDownloader;
import com.altalin.data.media.MediaLibrary;
import com.altalin.data.media.PickedMediaImporter;
import com.altalin.data.sync.TransferFailureReporter;
import com.altalin.domain.media.MediaScanTrigger;
import com.altalin.domain.repository.AlbumRepository;
import com.altalin.domain.repository.GroupRepository;
import com.altalin.domain.repository.PeerRepository;
import com.altalin.domain.sync.OriginalFetchTrigger;
import com.altalin.domain.usecase.ShareMediaIntoAlbumUseCase;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

/**
 * Silences warnings about unchecked casts, raw types and Java use of Kotlin-internal declarations;
 * it has no effect on behavior.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MediaGalleryViewModel_Factory implements Factory<MediaGalleryViewModel> {
  // Providers are held instead of resolved values so that each get() fetches its dependencies at
  // call time; the constructor never calls them.
  private final Provider<MediaLibrary> mediaLibraryProvider;

  private final Provider<PickedMediaImporter> pickedMediaImporterProvider;

  private final Provider<AlbumRepository> albumRepositoryProvider;

  private final Provider<PeerRepository> peerRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<ShareMediaIntoAlbumUseCase> shareMediaIntoAlbumProvider;

  private final Provider<MediaScanTrigger> scanTriggerProvider;

  private final Provider<MediaDownloader> mediaDownloaderProvider;

  private final Provider<OriginalRequestDao> originalRequestDaoProvider;

  private final Provider<OriginalFetchTrigger> originalFetchTriggerProvider;

  private final Provider<TransferFailureReporter> failureReporterProvider;

  // The Clock comes through injection instead of a system default, so a fixed Clock can be bound
  // in its place.
  private final Provider<Clock> clockProvider;

  private final Provider<Analytics> analyticsProvider;

  // Stores the providers as given, without calling or null-checking them; a null provider only
  // fails later, with a NullPointerException when get() dereferences it.
  public MediaGalleryViewModel_Factory(Provider<MediaLibrary> mediaLibraryProvider,
      Provider<PickedMediaImporter> pickedMediaImporterProvider,
      Provider<AlbumRepository> albumRepositoryProvider,
      Provider<PeerRepository> peerRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ShareMediaIntoAlbumUseCase> shareMediaIntoAlbumProvider,
      Provider<MediaScanTrigger> scanTriggerProvider,
      Provider<MediaDownloader> mediaDownloaderProvider,
      Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<OriginalFetchTrigger> originalFetchTriggerProvider,
      Provider<TransferFailureReporter> failureReporterProvider, Provider<Clock> clockProvider,
      Provider<Analytics> analyticsProvider) {
    this.mediaLibraryProvider = mediaLibraryProvider;
    this.pickedMediaImporterProvider = pickedMediaImporterProvider;
    this.albumRepositoryProvider = albumRepositoryProvider;
    this.peerRepositoryProvider = peerRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.shareMediaIntoAlbumProvider = shareMediaIntoAlbumProvider;
    this.scanTriggerProvider = scanTriggerProvider;
    this.mediaDownloaderProvider = mediaDownloaderProvider;
    this.originalRequestDaoProvider = originalRequestDaoProvider;
    this.originalFetchTriggerProvider = originalFetchTriggerProvider;
    this.failureReporterProvider = failureReporterProvider;
    this.clockProvider = clockProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public MediaGalleryViewModel get() {
    // Resolves the providers left to right in parameter order, so any side effects of the provider
    // calls happen in that order. A provider that throws stops construction before the later
    // providers are asked.
    return newInstance(mediaLibraryProvider.get(), pickedMediaImporterProvider.get(), albumRepositoryProvider.get(), peerRepositoryProvider.get(), groupRepositoryProvider.get(), shareMediaIntoAlbumProvider.get(), scanTriggerProvider.get(), mediaDownloaderProvider.get(), originalRequestDaoProvider.get(), originalFetchTriggerProvider.get(), failureReporterProvider.get(), clockProvider.get(), analyticsProvider.get());
  }

  // Static entry point equivalent to the constructor. It does no caching, so each call returns a
  // distinct factory holding the given providers.
  public static MediaGalleryViewModel_Factory create(
      Provider<MediaLibrary> mediaLibraryProvider,
      Provider<PickedMediaImporter> pickedMediaImporterProvider,
      Provider<AlbumRepository> albumRepositoryProvider,
      Provider<PeerRepository> peerRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ShareMediaIntoAlbumUseCase> shareMediaIntoAlbumProvider,
      Provider<MediaScanTrigger> scanTriggerProvider,
      Provider<MediaDownloader> mediaDownloaderProvider,
      Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<OriginalFetchTrigger> originalFetchTriggerProvider,
      Provider<TransferFailureReporter> failureReporterProvider, Provider<Clock> clockProvider,
      Provider<Analytics> analyticsProvider) {
    return new MediaGalleryViewModel_Factory(mediaLibraryProvider, pickedMediaImporterProvider, albumRepositoryProvider, peerRepositoryProvider, groupRepositoryProvider, shareMediaIntoAlbumProvider, scanTriggerProvider, mediaDownloaderProvider, originalRequestDaoProvider, originalFetchTriggerProvider, failureReporterProvider, clockProvider, analyticsProvider);
  }

  // Constructs the view model directly from already resolved dependencies, bypassing the
  // providers. get() delegates here so construction happens in one place, and callers that already
  // hold concrete instances can call it too.
  public static MediaGalleryViewModel newInstance(MediaLibrary mediaLibrary,
      PickedMediaImporter pickedMediaImporter, AlbumRepository albumRepository,
      PeerRepository peerRepository, GroupRepository groupRepository,
      ShareMediaIntoAlbumUseCase shareMediaIntoAlbum, MediaScanTrigger scanTrigger,
      MediaDownloader mediaDownloader, OriginalRequestDao originalRequestDao,
      OriginalFetchTrigger originalFetchTrigger, TransferFailureReporter failureReporter,
      Clock clock, Analytics analytics) {
    return new MediaGalleryViewModel(mediaLibrary, pickedMediaImporter, albumRepository, peerRepository, groupRepository, shareMediaIntoAlbum, scanTrigger, mediaDownloader, originalRequestDao, originalFetchTrigger, failureReporter, clock, analytics);
  }
}

/*
 * Assembles an AlbumDetailViewModel from fifteen dependencies. They are the album and group
 * repositories, MediaLibrary, PickedMediaImporter, the share-into-album use case, MediaDownloader,
 * OriginalRequestDao, two triggers, MediaPuller, the failure reporter, IncomingReceiveTracker, a
 * Clock, Analytics and a SavedStateHandle. The factory only keeps providers: get pulls one value
 * from each, and newInstance passes them positionally to the constructor. The fields, the
 * constructor, create, get and newInstance all list the same fifteen types in the same order, so
 * adding a dependency means changing every one of them. The matching Hilt modules register this
 * view model in maps keyed by its class.
 */
package com.altalin.ui.albums;

import androidx.lifecycle.SavedStateHandle;

import com.altalin.analytics.Analytics;
import com.altalin.data.local.dao.OriginalRequestDao;
import com.altalin.data.media.MediaDownloader;
import com.altalin.data.media.MediaLibrary;
import com.altalin.data.media.PickedMediaImporter;
import com.altalin.data.sync.TransferFailureReporter;
import com.altalin.data.transfer.IncomingReceiveTracker;
import com.altalin.domain.repository.AlbumRepository;
import com.altalin.domain.repository.GroupRepository;
import com.altalin.domain.sync.OriginalFetchTrigger;
import com.altalin.domain.sync.SyncTrigger;
import com.altalin.domain.transfer.MediaPuller;
import com.altalin.domain.usecase.ShareMediaIntoAlbumUseCase;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class AlbumDetailViewModel_Factory implements Factory<AlbumDetailViewModel> {
  private final Provider<AlbumRepository> albumRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<MediaLibrary> mediaLibraryProvider;

  private final Provider<PickedMediaImporter> pickedMediaImporterProvider;

  private final Provider<ShareMediaIntoAlbumUseCase> shareMediaIntoAlbumProvider;

  private final Provider<MediaDownloader> mediaDownloaderProvider;

  private final Provider<OriginalRequestDao> originalRequestDaoProvider;

  private final Provider<OriginalFetchTrigger> originalFetchTriggerProvider;

  private final Provider<MediaPuller> mediaPullerProvider;

  private final Provider<SyncTrigger> syncTriggerProvider;

  private final Provider<TransferFailureReporter> failureReporterProvider;

  private final Provider<IncomingReceiveTracker> incomingReceiveTrackerProvider;

  /**
   * The Clock is injected like any other dependency, so the view model receives whichever Clock
   * binding the graph supplies.
   */
  private final Provider<Clock> clockProvider;

  private final Provider<Analytics> analyticsProvider;

  /**
   * Read once per get call, so each new view model receives the handle this provider returns at
   * that moment.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Stores the fifteen providers without calling any of them, so building the factory creates no
   * dependency.
   */
  public AlbumDetailViewModel_Factory(Provider<AlbumRepository> albumRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<MediaLibrary> mediaLibraryProvider,
      Provider<PickedMediaImporter> pickedMediaImporterProvider,
      Provider<ShareMediaIntoAlbumUseCase> shareMediaIntoAlbumProvider,
      Provider<MediaDownloader> mediaDownloaderProvider,
      Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<OriginalFetchTrigger> originalFetchTriggerProvider,
      Provider<MediaPuller> mediaPullerProvider, Provider<SyncTrigger> syncTriggerProvider,
      Provider<TransferFailureReporter> failureReporterProvider,
      Provider<IncomingReceiveTracker> incomingReceiveTrackerProvider, Provider<Clock> clockProvider,
      Provider<Analytics> analyticsProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    this.albumRepositoryProvider = albumRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.mediaLibraryProvider = mediaLibraryProvider;
    this.pickedMediaImporterProvider = pickedMediaImporterProvider;
    this.shareMediaIntoAlbumProvider = shareMediaIntoAlbumProvider;
    this.mediaDownloaderProvider = mediaDownloaderProvider;
    this.originalRequestDaoProvider = originalRequestDaoProvider;
    this.originalFetchTriggerProvider = originalFetchTriggerProvider;
    this.mediaPullerProvider = mediaPullerProvider;
    this.syncTriggerProvider = syncTriggerProvider;
    this.failureReporterProvider = failureReporterProvider;
    this.incomingReceiveTrackerProvider = incomingReceiveTrackerProvider;
    this.clockProvider = clockProvider;
    this.analyticsProvider = analyticsProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public AlbumDetailViewModel get() {
    // Every get builds a new view model and calls all fifteen providers in declaration order. If a
    // provider throws, construction stops and no view model is created.
    return newInstance(albumRepositoryProvider.get(), groupRepositoryProvider.get(), mediaLibraryProvider.get(), pickedMediaImporterProvider.get(), shareMediaIntoAlbumProvider.get(), mediaDownloaderProvider.get(), originalRequestDaoProvider.get(), originalFetchTriggerProvider.get(), mediaPullerProvider.get(), syncTriggerProvider.get(), failureReporterProvider.get(), incomingReceiveTrackerProvider.get(), clockProvider.get(), analyticsProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static counterpart of the constructor. It only stores providers, and nothing is resolved until
   * get is called.
   */
  public static AlbumDetailViewModel_Factory create(
      Provider<AlbumRepository> albumRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<MediaLibrary> mediaLibraryProvider,
      Provider<PickedMediaImporter> pickedMediaImporterProvider,
      Provider<ShareMediaIntoAlbumUseCase> shareMediaIntoAlbumProvider,
      Provider<MediaDownloader> mediaDownloaderProvider,
      Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<OriginalFetchTrigger> originalFetchTriggerProvider,
      Provider<MediaPuller> mediaPullerProvider, Provider<SyncTrigger> syncTriggerProvider,
      Provider<TransferFailureReporter> failureReporterProvider,
      Provider<IncomingReceiveTracker> incomingReceiveTrackerProvider, Provider<Clock> clockProvider,
      Provider<Analytics> analyticsProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    return new AlbumDetailViewModel_Factory(albumRepositoryProvider, groupRepositoryProvider, mediaLibraryProvider, pickedMediaImporterProvider, shareMediaIntoAlbumProvider, mediaDownloaderProvider, originalRequestDaoProvider, originalFetchTriggerProvider, mediaPullerProvider, syncTriggerProvider, failureReporterProvider, incomingReceiveTrackerProvider, clockProvider, analyticsProvider, savedStateHandleProvider);
  }

  /**
   * Lets a caller that already holds the fifteen instances construct the view model without
   * providers.
   */
  public static AlbumDetailViewModel newInstance(AlbumRepository albumRepository,
      GroupRepository groupRepository, MediaLibrary mediaLibrary,
      PickedMediaImporter pickedMediaImporter, ShareMediaIntoAlbumUseCase shareMediaIntoAlbum,
      MediaDownloader mediaDownloader, OriginalRequestDao originalRequestDao,
      OriginalFetchTrigger originalFetchTrigger, MediaPuller mediaPuller,
      SyncTrigger syncTrigger, TransferFailureReporter failureReporter,
      IncomingReceiveTracker incomingReceiveTracker, Clock clock, Analytics analytics,
      SavedStateHandle savedStateHandle) {
    // Arguments pass straight through in the order they were received.
    return new AlbumDetailViewModel(albumRepository, groupRepository, mediaLibrary, pickedMediaImporter, shareMediaIntoAlbum, mediaDownloader, originalRequestDao, originalFetchTrigger, mediaPuller, syncTrigger, failureReporter, incomingReceiveTracker, clock, analytics, savedStateHandle);
  }
}

/*
 * Builds AlbumsViewModel objects from nine dependencies: album, peer and group repositories, the
 * share-into-album use case, MediaDownloader, OriginalRequestDao, OriginalFetchTrigger, a Clock
 * and Analytics. It follows the same provider-to-constructor path as AlbumDetailViewModel_Factory.
 * It adds PeerRepository and lacks the media library, importer, puller, sync trigger, failure
 * reporter, receive tracker and SavedStateHandle. get resolves each provider, and newInstance
 * calls the constructor with the values in that order.
 */
package com.altalin.ui.albums;

import com.altalin.analytics.Analytics;
import com.altalin.data.local.dao.OriginalRequestDao;
import com.altalin.data.media.MediaDownloader;
import com.altalin.domain.repository.AlbumRepository;
import com.altalin.domain.repository.GroupRepository;
import com.altalin.domain.repository.PeerRepository;
import com.altalin.domain.sync.OriginalFetchTrigger;
import com.altalin.domain.usecase.ShareMediaIntoAlbumUseCase;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class AlbumsViewModel_Factory implements Factory<AlbumsViewModel> {
  private final Provider<AlbumRepository> albumRepositoryProvider;

  private final Provider<PeerRepository> peerRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<ShareMediaIntoAlbumUseCase> shareMediaIntoAlbumProvider;

  private final Provider<MediaDownloader> mediaDownloaderProvider;

  private final Provider<OriginalRequestDao> originalRequestDaoProvider;

  private final Provider<OriginalFetchTrigger> originalFetchTriggerProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<Analytics> analyticsProvider;

  /**
   * Stores the nine providers without calling them, so creating the factory triggers no dependency
   * construction.
   */
  public AlbumsViewModel_Factory(Provider<AlbumRepository> albumRepositoryProvider,
      Provider<PeerRepository> peerRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ShareMediaIntoAlbumUseCase> shareMediaIntoAlbumProvider,
      Provider<MediaDownloader> mediaDownloaderProvider,
      Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<OriginalFetchTrigger> originalFetchTriggerProvider, Provider<Clock> clockProvider,
      Provider<Analytics> analyticsProvider) {
    this.albumRepositoryProvider = albumRepositoryProvider;
    this.peerRepositoryProvider = peerRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.shareMediaIntoAlbumProvider = shareMediaIntoAlbumProvider;
    this.mediaDownloaderProvider = mediaDownloaderProvider;
    this.originalRequestDaoProvider = originalRequestDaoProvider;
    this.originalFetchTriggerProvider = originalFetchTriggerProvider;
    this.clockProvider = clockProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public AlbumsViewModel get() {
    // Every call produces a new AlbumsViewModel and queries all nine providers in order. A
    // provider that throws stops the build before the constructor runs.
    return newInstance(albumRepositoryProvider.get(), peerRepositoryProvider.get(), groupRepositoryProvider.get(), shareMediaIntoAlbumProvider.get(), mediaDownloaderProvider.get(), originalRequestDaoProvider.get(), originalFetchTriggerProvider.get(), clockProvider.get(), analyticsProvider.get());
  }

  /**
   * Static counterpart of the constructor, returning a factory that resolves nothing until get.
   */
  public static AlbumsViewModel_Factory create(Provider<AlbumRepository> albumRepositoryProvider,
      Provider<PeerRepository> peerRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ShareMediaIntoAlbumUseCase> shareMediaIntoAlbumProvider,
      Provider<MediaDownloader> mediaDownloaderProvider,
      Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<OriginalFetchTrigger> originalFetchTriggerProvider, Provider<Clock> clockProvider,
      Provider<Analytics> analyticsProvider) {
    return new AlbumsViewModel_Factory(albumRepositoryProvider, peerRepositoryProvider, groupRepositoryProvider, shareMediaIntoAlbumProvider, mediaDownloaderProvider, originalRequestDaoProvider, originalFetchTriggerProvider, clockProvider, analyticsProvider);
  }

  /**
   * Constructs the view model directly from ready instances. Parameter order matches the fields,
   * get and the constructor call below.
   */
  public static AlbumsViewModel newInstance(AlbumRepository albumRepository,
      PeerRepository peerRepository, GroupRepository groupRepository,
      ShareMediaIntoAlbumUseCase shareMediaIntoAlbum, MediaDownloader mediaDownloader,
      OriginalRequestDao originalRequestDao, OriginalFetchTrigger originalFetchTrigger, Clock clock,
      Analytics analytics) {
    // Each argument goes to the constructor unchanged and in the order received.
    return new AlbumsViewModel(albumRepository, peerRepository, groupRepository, shareMediaIntoAlbum, mediaDownloader, originalRequestDao, originalFetchTrigger, clock, analytics);
  }
}

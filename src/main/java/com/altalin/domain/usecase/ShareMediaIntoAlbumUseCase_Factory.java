/*
 * Builds ShareMediaIntoAlbumUseCase objects for Dagger from four providers: an album repository, a
 * media item DAO, a thumbnail generator and a sync trigger. The constructor and create only store
 * the providers. Each get call pulls one value from every provider and passes them, in that fixed
 * order, to newInstance, which calls the use case constructor. Whether repeated get calls share
 * dependency instances depends on the providers supplied, not on this class.
 */
package com.altalin.domain.usecase;

import com.altalin.data.local.dao.MediaItemDao;
import com.altalin.data.media.ThumbnailGenerator;
import com.altalin.domain.repository.AlbumRepository;
import com.altalin.domain.sync.SyncTrigger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ShareMediaIntoAlbumUseCase_Factory implements Factory<ShareMediaIntoAlbumUseCase> {
  private final Provider<AlbumRepository> albumRepositoryProvider;

  private final Provider<MediaItemDao> mediaItemDaoProvider;

  private final Provider<ThumbnailGenerator> thumbnailGeneratorProvider;

  private final Provider<SyncTrigger> syncTriggerProvider;

  public ShareMediaIntoAlbumUseCase_Factory(Provider<AlbumRepository> albumRepositoryProvider,
      Provider<MediaItemDao> mediaItemDaoProvider,
      Provider<ThumbnailGenerator> thumbnailGeneratorProvider,
      Provider<SyncTrigger> syncTriggerProvider) {
    this.albumRepositoryProvider = albumRepositoryProvider;
    this.mediaItemDaoProvider = mediaItemDaoProvider;
    this.thumbnailGeneratorProvider = thumbnailGeneratorProvider;
    this.syncTriggerProvider = syncTriggerProvider;
  }

  @Override
  public ShareMediaIntoAlbumUseCase get() {
    // A new use case is built on each call. The argument order must match the constructor's
    // parameter order exactly.
    return newInstance(albumRepositoryProvider.get(), mediaItemDaoProvider.get(), thumbnailGeneratorProvider.get(), syncTriggerProvider.get());
  }

  public static ShareMediaIntoAlbumUseCase_Factory create(
      Provider<AlbumRepository> albumRepositoryProvider, Provider<MediaItemDao> mediaItemDaoProvider,
      Provider<ThumbnailGenerator> thumbnailGeneratorProvider,
      Provider<SyncTrigger> syncTriggerProvider) {
    return new ShareMediaIntoAlbumUseCase_Factory(albumRepositoryProvider, mediaItemDaoProvider, thumbnailGeneratorProvider, syncTriggerProvider);
  }

  /**
   * Lets a caller that already holds the four dependencies build the use case without any
   * providers.
   */
  public static ShareMediaIntoAlbumUseCase newInstance(AlbumRepository albumRepository,
      MediaItemDao mediaItemDao, ThumbnailGenerator thumbnailGenerator, SyncTrigger syncTrigger) {
    return new ShareMediaIntoAlbumUseCase(albumRepository, mediaItemDao, thumbnailGenerator, syncTrigger);
  }
}

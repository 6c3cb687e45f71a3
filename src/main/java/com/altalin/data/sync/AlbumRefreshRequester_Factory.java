/*
 * Builds AlbumRefreshRequester objects for the dependency graph. create stores a provider for
 * AlbumRepository and one for MediaPuller. Each get call pulls one value from each provider and
 * passes both to newInstance, which calls the constructor.
 */
package com.altalin.data.sync;

import com.altalin.domain.repository.AlbumRepository;
import com.altalin.domain.transfer.MediaPuller;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlbumRefreshRequester_Factory implements Factory<AlbumRefreshRequester> {
  private final Provider<AlbumRepository> albumRepositoryProvider;

  private final Provider<MediaPuller> mediaPullerProvider;

  public AlbumRefreshRequester_Factory(Provider<AlbumRepository> albumRepositoryProvider,
      Provider<MediaPuller> mediaPullerProvider) {
    this.albumRepositoryProvider = albumRepositoryProvider;
    this.mediaPullerProvider = mediaPullerProvider;
  }

  @Override
  public AlbumRefreshRequester get() {
    // Both providers are read again on every call. Whether two requesters share a repository or
    // puller therefore depends on how those providers are scoped, not on this factory.
    return newInstance(albumRepositoryProvider.get(), mediaPullerProvider.get());
  }

  public static AlbumRefreshRequester_Factory create(
      Provider<AlbumRepository> albumRepositoryProvider,
      Provider<MediaPuller> mediaPullerProvider) {
    return new AlbumRefreshRequester_Factory(albumRepositoryProvider, mediaPullerProvider);
  }

  public static AlbumRefreshRequester newInstance(AlbumRepository albumRepository,
      MediaPuller mediaPuller) {
    return new AlbumRefreshRequester(albumRepository, mediaPuller);
  }
}

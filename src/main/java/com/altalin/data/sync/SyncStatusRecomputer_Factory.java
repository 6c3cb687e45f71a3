/*
 * Builds SyncStatusRecomputer objects from a MediaItemDao, a MediaTransferDao and a Clock, each
 * drawn from its own provider. SyncPayloadWorker_Factory takes a provider of this type, and this
 * factory can back that provider. Through newInstance, a recomputer can also be built directly
 * with chosen DAOs and Clock.
 */
package com.altalin.data.sync;

import com.altalin.data.local.dao.MediaItemDao;
import com.altalin.data.local.dao.MediaTransferDao;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class SyncStatusRecomputer_Factory implements Factory<SyncStatusRecomputer> {
  private final Provider<MediaItemDao> mediaItemDaoProvider;

  private final Provider<MediaTransferDao> mediaTransferDaoProvider;

  private final Provider<Clock> clockProvider;

  public SyncStatusRecomputer_Factory(Provider<MediaItemDao> mediaItemDaoProvider,
      Provider<MediaTransferDao> mediaTransferDaoProvider, Provider<Clock> clockProvider) {
    this.mediaItemDaoProvider = mediaItemDaoProvider;
    this.mediaTransferDaoProvider = mediaTransferDaoProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public SyncStatusRecomputer get() {
    // All three providers are read afresh on every call. The recomputer therefore uses whichever
    // DAO instances and Clock the graph yields at that moment.
    return newInstance(mediaItemDaoProvider.get(), mediaTransferDaoProvider.get(), clockProvider.get());
  }

  public static SyncStatusRecomputer_Factory create(Provider<MediaItemDao> mediaItemDaoProvider,
      Provider<MediaTransferDao> mediaTransferDaoProvider, Provider<Clock> clockProvider) {
    return new SyncStatusRecomputer_Factory(mediaItemDaoProvider, mediaTransferDaoProvider, clockProvider);
  }

  public static SyncStatusRecomputer newInstance(MediaItemDao mediaItemDao,
      MediaTransferDao mediaTransferDao, Clock clock) {
    return new SyncStatusRecomputer(mediaItemDao, mediaTransferDao, clock);
  }
}

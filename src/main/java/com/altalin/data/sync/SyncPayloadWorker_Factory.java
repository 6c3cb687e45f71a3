/*
 * Builds SyncPayloadWorker instances. WorkManager supplies only the Context and WorkerParameters.
 * get fills in six more collaborators from providers: a MediaTransferDao, SyncStatusRecomputer,
 * SyncTransferProcessor, SyncExecutionLock, AlbumRefreshRequester and GossipFanout. It passes all
 * eight values to newInstance, which forwards them to the worker constructor in a fixed order.
 */
package com.altalin.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.altalin.data.local.dao.MediaTransferDao;
import com.altalin.pairing.GossipFanout;

import javax.inject.Provider;

public final class SyncPayloadWorker_Factory {
  private final Provider<MediaTransferDao> mediaTransferDaoProvider;

  private final Provider<SyncStatusRecomputer> statusRecomputerProvider;

  private final Provider<SyncTransferProcessor> transferProcessorProvider;

  /**
   * Each get asks this provider again, so whether separate workers receive the same
   * SyncExecutionLock depends on how that type is bound.
   */
  private final Provider<SyncExecutionLock> executionLockProvider;

  private final Provider<AlbumRefreshRequester> albumRefreshRequesterProvider;

  private final Provider<GossipFanout> gossipFanoutProvider;

  public SyncPayloadWorker_Factory(Provider<MediaTransferDao> mediaTransferDaoProvider,
      Provider<SyncStatusRecomputer> statusRecomputerProvider,
      Provider<SyncTransferProcessor> transferProcessorProvider,
      Provider<SyncExecutionLock> executionLockProvider,
      Provider<AlbumRefreshRequester> albumRefreshRequesterProvider,
      Provider<GossipFanout> gossipFanoutProvider) {
    this.mediaTransferDaoProvider = mediaTransferDaoProvider;
    this.statusRecomputerProvider = statusRecomputerProvider;
    this.transferProcessorProvider = transferProcessorProvider;
    this.executionLockProvider = executionLockProvider;
    this.albumRefreshRequesterProvider = albumRefreshRequesterProvider;
    this.gossipFanoutProvider = gossipFanoutProvider;
  }

  public SyncPayloadWorker get(Context appContext, WorkerParameters params) {
    // Provider order here must match newInstance's parameter order. All six injected types differ,
    // so a swap fails to compile rather than passing a value to the wrong parameter.
    return newInstance(appContext, params, mediaTransferDaoProvider.get(), statusRecomputerProvider.get(), transferProcessorProvider.get(), executionLockProvider.get(), albumRefreshRequesterProvider.get(), gossipFanoutProvider.get());
  }

  public static SyncPayloadWorker_Factory create(
      Provider<MediaTransferDao> mediaTransferDaoProvider,
      Provider<SyncStatusRecomputer> statusRecomputerProvider,
      Provider<SyncTransferProcessor> transferProcessorProvider,
      Provider<SyncExecutionLock> executionLockProvider,
      Provider<AlbumRefreshRequester> albumRefreshRequesterProvider,
      Provider<GossipFanout> gossipFanoutProvider) {
    return new SyncPayloadWorker_Factory(mediaTransferDaoProvider, statusRecomputerProvider, transferProcessorProvider, executionLockProvider, albumRefreshRequesterProvider, gossipFanoutProvider);
  }

  /**
   * Parameters are forwarded unchanged. Adding a collaborator to the worker means adding a field,
   * a constructor parameter, a create parameter and an argument here, each in the matching
   * position.
   */
  public static SyncPayloadWorker newInstance(Context appContext, WorkerParameters params,
      MediaTransferDao mediaTransferDao, SyncStatusRecomputer statusRecomputer,
      SyncTransferProcessor transferProcessor, SyncExecutionLock executionLock,
      AlbumRefreshRequester albumRefreshRequester, GossipFanout gossipFanout) {
    return new SyncPayloadWorker(appContext, params, mediaTransferDao, statusRecomputer, transferProcessor, executionLock, albumRefreshRequester, gossipFanout);
  }
}

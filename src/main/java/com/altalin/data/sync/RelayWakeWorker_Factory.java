/*
 * Builds RelayWakeWorker by pairing the WorkManager-supplied Context and WorkerParameters with a
 * RelayPresenceManager taken from a provider. The worker's assisted factory reaches this class
 * through get.
 */
package com.altalin.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.altalin.service.RelayPresenceManager;

import javax.inject.Provider;

public final class RelayWakeWorker_Factory {
  private final Provider<RelayPresenceManager> relayPresenceManagerProvider;

  public RelayWakeWorker_Factory(Provider<RelayPresenceManager> relayPresenceManagerProvider) {
    this.relayPresenceManagerProvider = relayPresenceManagerProvider;
  }

  public RelayWakeWorker get(Context appContext, WorkerParameters params) {
    // The provider is read on each call. Whether successive workers see the same
    // RelayPresenceManager depends on that binding's scope.
    return newInstance(appContext, params, relayPresenceManagerProvider.get());
  }

  public static RelayWakeWorker_Factory create(
      Provider<RelayPresenceManager> relayPresenceManagerProvider) {
    return new RelayWakeWorker_Factory(relayPresenceManagerProvider);
  }

  public static RelayWakeWorker newInstance(Context appContext, WorkerParameters params,
      RelayPresenceManager relayPresenceManager) {
    return new RelayWakeWorker(appContext, params, relayPresenceManager);
  }
}

/*
 * Adapts RelayWakeWorker_Factory to the assisted-factory interface. create forwards the runtime
 * Context and WorkerParameters to the delegate, which adds the injected RelayPresenceManager.
 */
package com.altalin.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class RelayWakeWorker_AssistedFactory_Impl implements RelayWakeWorker_AssistedFactory {
  private final RelayWakeWorker_Factory delegateFactory;

  RelayWakeWorker_AssistedFactory_Impl(RelayWakeWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public RelayWakeWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<RelayWakeWorker_AssistedFactory> create(
      RelayWakeWorker_Factory delegateFactory) {
    // Wraps one new Impl in an InstanceFactory, so every get on the returned provider yields that
    // same object.
    return InstanceFactory.create(new RelayWakeWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Builds the same kind of provider as create, but with the return type declared as
   * dagger.internal.Provider.
   */
  public static dagger.internal.Provider<RelayWakeWorker_AssistedFactory> createFactoryProvider(
      RelayWakeWorker_Factory delegateFactory) {
    return InstanceFactory.create(new RelayWakeWorker_AssistedFactory_Impl(delegateFactory));
  }
}

/*
 * Adapts SyncPayloadWorker_Factory to the assisted-factory interface. create forwards the runtime
 * Context and WorkerParameters unchanged to the delegate's get.
 */
package com.altalin.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class SyncPayloadWorker_AssistedFactory_Impl implements SyncPayloadWorker_AssistedFactory {
  private final SyncPayloadWorker_Factory delegateFactory;

  SyncPayloadWorker_AssistedFactory_Impl(SyncPayloadWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public SyncPayloadWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<SyncPayloadWorker_AssistedFactory> create(
      SyncPayloadWorker_Factory delegateFactory) {
    // Wraps one new Impl in an InstanceFactory, so every get on the returned provider yields that
    // same object.
    return InstanceFactory.create(new SyncPayloadWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Builds the same kind of provider as create, but with the return type declared as
   * dagger.internal.Provider.
   */
  public static dagger.internal.Provider<SyncPayloadWorker_AssistedFactory> createFactoryProvider(
      SyncPayloadWorker_Factory delegateFactory) {
    return InstanceFactory.create(new SyncPayloadWorker_AssistedFactory_Impl(delegateFactory));
  }
}

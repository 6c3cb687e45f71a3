/*
 * Adapts OriginalFetchWorker_Factory to the assisted-factory interface. create passes the runtime
 * Context and WorkerParameters straight to the delegate, and the delegate adds the injected
 * dependencies.
 */
package com.altalin.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class OriginalFetchWorker_AssistedFactory_Impl implements OriginalFetchWorker_AssistedFactory {
  private final OriginalFetchWorker_Factory delegateFactory;

  OriginalFetchWorker_AssistedFactory_Impl(OriginalFetchWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public OriginalFetchWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<OriginalFetchWorker_AssistedFactory> create(
      OriginalFetchWorker_Factory delegateFactory) {
    // Wraps one new Impl in an InstanceFactory, so every get on the returned provider returns that
    // same object.
    return InstanceFactory.create(new OriginalFetchWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Builds the same kind of provider as create, but with the return type declared as
   * dagger.internal.Provider.
   */
  public static dagger.internal.Provider<OriginalFetchWorker_AssistedFactory> createFactoryProvider(
      OriginalFetchWorker_Factory delegateFactory) {
    return InstanceFactory.create(new OriginalFetchWorker_AssistedFactory_Impl(delegateFactory));
  }
}

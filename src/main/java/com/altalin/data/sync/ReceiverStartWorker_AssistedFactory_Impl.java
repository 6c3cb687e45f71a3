/*
 * Adapts ReceiverStartWorker_Factory to the assisted-factory interface. create forwards the
 * runtime Context and WorkerParameters unchanged to the delegate's get.
 */
package com.altalin.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ReceiverStartWorker_AssistedFactory_Impl implements ReceiverStartWorker_AssistedFactory {
  private final ReceiverStartWorker_Factory delegateFactory;

  ReceiverStartWorker_AssistedFactory_Impl(ReceiverStartWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ReceiverStartWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<ReceiverStartWorker_AssistedFactory> create(
      ReceiverStartWorker_Factory delegateFactory) {
    // Wraps one new Impl in an InstanceFactory, so every get on the returned provider yields that
    // same object.
    return InstanceFactory.create(new ReceiverStartWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Builds the same kind of provider as create, but with the return type declared as
   * dagger.internal.Provider.
   */
  public static dagger.internal.Provider<ReceiverStartWorker_AssistedFactory> createFactoryProvider(
      ReceiverStartWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ReceiverStartWorker_AssistedFactory_Impl(delegateFactory));
  }
}

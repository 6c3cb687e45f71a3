/*
 * Implements the assisted factory by forwarding each create call to MediaScanWorker_Factory. That
 * factory joins the injected MediaRepository with the runtime Context and WorkerParameters.
 */
package com.altalin.data.media;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class MediaScanWorker_AssistedFactory_Impl implements MediaScanWorker_AssistedFactory {
  private final MediaScanWorker_Factory delegateFactory;

  MediaScanWorker_AssistedFactory_Impl(MediaScanWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public MediaScanWorker create(Context appContext, WorkerParameters params) {
    // Each call yields a new worker, with the context and params supplied by the caller at run
    // time.
    return delegateFactory.get(appContext, params);
  }

  public static Provider<MediaScanWorker_AssistedFactory> create(
      MediaScanWorker_Factory delegateFactory) {
    // Both static methods wrap one fixed implementation instance, so every lookup through them
    // gets the same factory object. They differ only in the Provider type they return.
    return InstanceFactory.create(new MediaScanWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<MediaScanWorker_AssistedFactory> createFactoryProvider(
      MediaScanWorker_Factory delegateFactory) {
    return InstanceFactory.create(new MediaScanWorker_AssistedFactory_Impl(delegateFactory));
  }
}

/*
 * Builds ReceiverStartWorker from only the Context and WorkerParameters that WorkManager supplies.
 * With nothing to inject, the factory holds no state, and create returns one shared instance.
 */
package com.altalin.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class ReceiverStartWorker_Factory {
  public ReceiverStartWorker_Factory() {
  }

  public ReceiverStartWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params);
  }

  public static ReceiverStartWorker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ReceiverStartWorker newInstance(Context appContext, WorkerParameters params) {
    return new ReceiverStartWorker(appContext, params);
  }

  /**
   * The JVM initializes this holder class on first access, which is the first create call.
   */
  private static final class InstanceHolder {
    private static final ReceiverStartWorker_Factory INSTANCE = new ReceiverStartWorker_Factory();
  }
}

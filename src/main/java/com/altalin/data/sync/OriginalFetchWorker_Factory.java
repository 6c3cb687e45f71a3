/*
 * Builds OriginalFetchWorker instances by joining two kinds of input. WorkManager supplies the app
 * Context and WorkerParameters at run time. An OriginalRequestDao, OriginalFetcher and Clock come
 * from providers. get is the call the assisted-factory Impl delegates to, and newInstance performs
 * the constructor call.
 */
package com.altalin.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.altalin.data.local.dao.OriginalRequestDao;
import com.altalin.domain.transfer.OriginalFetcher;

import java.time.Clock;

import javax.inject.Provider;

public final class OriginalFetchWorker_Factory {
  private final Provider<OriginalRequestDao> originalRequestDaoProvider;

  private final Provider<OriginalFetcher> originalFetcherProvider;

  /**
   * The worker's Clock comes from the graph, so whatever Clock is bound there is the one the
   * worker reads time from.
   */
  private final Provider<Clock> clockProvider;

  public OriginalFetchWorker_Factory(Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<OriginalFetcher> originalFetcherProvider, Provider<Clock> clockProvider) {
    this.originalRequestDaoProvider = originalRequestDaoProvider;
    this.originalFetcherProvider = originalFetcherProvider;
    this.clockProvider = clockProvider;
  }

  public OriginalFetchWorker get(Context appContext, WorkerParameters params) {
    // All three providers are queried on each call, so each worker receives whatever instances
    // those bindings yield at that moment.
    return newInstance(appContext, params, originalRequestDaoProvider.get(), originalFetcherProvider.get(), clockProvider.get());
  }

  public static OriginalFetchWorker_Factory create(
      Provider<OriginalRequestDao> originalRequestDaoProvider,
      Provider<OriginalFetcher> originalFetcherProvider, Provider<Clock> clockProvider) {
    return new OriginalFetchWorker_Factory(originalRequestDaoProvider, originalFetcherProvider, clockProvider);
  }

  public static OriginalFetchWorker newInstance(Context appContext, WorkerParameters params,
      OriginalRequestDao originalRequestDao, OriginalFetcher originalFetcher, Clock clock) {
    return new OriginalFetchWorker(appContext, params, originalRequestDao, originalFetcher, clock);
  }
}

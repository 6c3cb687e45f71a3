/*
 * Dagger factory for SharedPrefsScanStateStore. Every get() reads the Context provider again and
 * builds a fresh store, while newInstance is the direct path for callers that already have a
 * Context.
 */
package com.altalin.data.media;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SharedPrefsScanStateStore_Factory implements Factory<SharedPrefsScanStateStore> {
  private final Provider<Context> contextProvider;

  public SharedPrefsScanStateStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPrefsScanStateStore get() {
    return newInstance(contextProvider.get());
  }

  public static SharedPrefsScanStateStore_Factory create(Provider<Context> contextProvider) {
    return new SharedPrefsScanStateStore_Factory(contextProvider);
  }

  public static SharedPrefsScanStateStore newInstance(Context context) {
    return new SharedPrefsScanStateStore(context);
  }
}

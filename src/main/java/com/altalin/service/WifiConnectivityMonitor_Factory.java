/*
 * Creates WifiConnectivityMonitor objects for Dagger from a single Android Context supplied by its
 * provider. get delegates to the static newInstance, which calls the constructor.
 */
package com.altalin.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WifiConnectivityMonitor_Factory implements Factory<WifiConnectivityMonitor> {
  private final Provider<Context> contextProvider;

  public WifiConnectivityMonitor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WifiConnectivityMonitor get() {
    // The Context is fetched again on every call, and each call constructs a new monitor.
    return newInstance(contextProvider.get());
  }

  public static WifiConnectivityMonitor_Factory create(Provider<Context> contextProvider) {
    return new WifiConnectivityMonitor_Factory(contextProvider);
  }

  public static WifiConnectivityMonitor newInstance(Context context) {
    return new WifiConnectivityMonitor(context);
  }
}

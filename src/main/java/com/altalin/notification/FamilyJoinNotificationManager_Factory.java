/*
 * Builds FamilyJoinNotificationManager objects for Dagger from one Android Context provider. get
 * asks the provider for a Context on every call and passes it to newInstance, while create wraps
 * the provider in a new factory.
 */
package com.altalin.notification;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FamilyJoinNotificationManager_Factory implements Factory<FamilyJoinNotificationManager> {
  private final Provider<Context> contextProvider;

  public FamilyJoinNotificationManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FamilyJoinNotificationManager get() {
    // Nothing is cached here, so each get builds a new manager.
    return newInstance(contextProvider.get());
  }

  public static FamilyJoinNotificationManager_Factory create(Provider<Context> contextProvider) {
    return new FamilyJoinNotificationManager_Factory(contextProvider);
  }

  public static FamilyJoinNotificationManager newInstance(Context context) {
    return new FamilyJoinNotificationManager(context);
  }
}

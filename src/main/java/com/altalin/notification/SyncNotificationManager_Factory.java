/*
 * Builds SyncNotificationManager objects for Dagger from a Context provider and a PeerDao
 * provider. create and the constructor only store the providers. get reads both on every call and
 * hands them to newInstance, which passes them to the manager's constructor in context-then-DAO
 * order.
 */
package com.altalin.notification;

import android.content.Context;

import com.altalin.data.local.dao.PeerDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyncNotificationManager_Factory implements Factory<SyncNotificationManager> {
  private final Provider<Context> contextProvider;

  private final Provider<PeerDao> peerDaoProvider;

  public SyncNotificationManager_Factory(Provider<Context> contextProvider,
      Provider<PeerDao> peerDaoProvider) {
    this.contextProvider = contextProvider;
    this.peerDaoProvider = peerDaoProvider;
  }

  @Override
  public SyncNotificationManager get() {
    // Each call builds a new manager. Whether the context or DAO is shared depends on the supplied
    // providers.
    return newInstance(contextProvider.get(), peerDaoProvider.get());
  }

  public static SyncNotificationManager_Factory create(Provider<Context> contextProvider,
      Provider<PeerDao> peerDaoProvider) {
    return new SyncNotificationManager_Factory(contextProvider, peerDaoProvider);
  }

  public static SyncNotificationManager newInstance(Context context, PeerDao peerDao) {
    return new SyncNotificationManager(context, peerDao);
  }
}

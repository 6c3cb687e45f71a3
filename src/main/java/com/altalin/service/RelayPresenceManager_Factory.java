/*
 * Constructs RelayPresenceManager objects for Dagger from a RelayClient, a RelayReceiveCoordinator
 * and a PeerPresenceResumer. get fetches one instance from each provider and hands them to
 * newInstance, which calls the constructor with the arguments in the same order. create wraps the
 * three providers into a factory without resolving any of them.
 */
package com.altalin.service;

import com.altalin.data.relay.PeerPresenceResumer;
import com.altalin.data.relay.RelayClient;
import com.altalin.data.relay.RelayReceiveCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RelayPresenceManager_Factory implements Factory<RelayPresenceManager> {
  private final Provider<RelayClient> relayClientProvider;

  private final Provider<RelayReceiveCoordinator> receiveCoordinatorProvider;

  private final Provider<PeerPresenceResumer> presenceResumerProvider;

  public RelayPresenceManager_Factory(Provider<RelayClient> relayClientProvider,
      Provider<RelayReceiveCoordinator> receiveCoordinatorProvider,
      Provider<PeerPresenceResumer> presenceResumerProvider) {
    this.relayClientProvider = relayClientProvider;
    this.receiveCoordinatorProvider = receiveCoordinatorProvider;
    this.presenceResumerProvider = presenceResumerProvider;
  }

  @Override
  public RelayPresenceManager get() {
    // Providers are read left to right on every call and nothing is cached here, so each get
    // returns a newly constructed manager.
    return newInstance(relayClientProvider.get(), receiveCoordinatorProvider.get(), presenceResumerProvider.get());
  }

  public static RelayPresenceManager_Factory create(Provider<RelayClient> relayClientProvider,
      Provider<RelayReceiveCoordinator> receiveCoordinatorProvider,
      Provider<PeerPresenceResumer> presenceResumerProvider) {
    return new RelayPresenceManager_Factory(relayClientProvider, receiveCoordinatorProvider, presenceResumerProvider);
  }

  /**
   * Static, so a caller that already holds the three instances can build a manager without
   * providers.
   */
  public static RelayPresenceManager newInstance(RelayClient relayClient,
      RelayReceiveCoordinator receiveCoordinator, PeerPresenceResumer presenceResumer) {
    return new RelayPresenceManager(relayClient, receiveCoordinator, presenceResumer);
  }
}

/*
 * Builds AndroidRelayPresenceController instances for Dagger from a RelayClient and a
 * RelayPresenceManager, passed to the constructor in that order. Both get and direct callers go
 * through the static newInstance, so there is one construction path.
 */
package com.altalin.service;

import com.altalin.data.relay.RelayClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidRelayPresenceController_Factory implements Factory<AndroidRelayPresenceController> {
  private final Provider<RelayClient> relayClientProvider;

  private final Provider<RelayPresenceManager> relayPresenceManagerProvider;

  public AndroidRelayPresenceController_Factory(Provider<RelayClient> relayClientProvider,
      Provider<RelayPresenceManager> relayPresenceManagerProvider) {
    this.relayClientProvider = relayClientProvider;
    this.relayPresenceManagerProvider = relayPresenceManagerProvider;
  }

  @Override
  public AndroidRelayPresenceController get() {
    // Both providers are asked on each call. Whether the controller shares its client and manager
    // with other objects depends on how those providers are scoped.
    return newInstance(relayClientProvider.get(), relayPresenceManagerProvider.get());
  }

  public static AndroidRelayPresenceController_Factory create(
      Provider<RelayClient> relayClientProvider,
      Provider<RelayPresenceManager> relayPresenceManagerProvider) {
    return new AndroidRelayPresenceController_Factory(relayClientProvider, relayPresenceManagerProvider);
  }

  public static AndroidRelayPresenceController newInstance(RelayClient relayClient,
      RelayPresenceManager relayPresenceManager) {
    return new AndroidRelayPresenceController(relayClient, relayPresenceManager);
  }
}

/*
 * Fills the token synchronizer and relay presence manager fields of an AltaLinMessagingService
 * instance that was created elsewhere, following Dagger's MembersInjector contract. injectMembers
 * fetches one value from each stored provider and hands it to the matching static setter. Those
 * setters can also be called directly with ready-made objects.
 */
package com.altalin.messaging;

import com.altalin.data.relay.FcmTokenSynchronizer;
import com.altalin.service.RelayPresenceManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets fields on a AltaLinMessagingService that already exists. Those fields must stay
 * non-private because they are assigned directly.
 */
public final class AltaLinMessagingService_MembersInjector implements MembersInjector<AltaLinMessagingService> {
  private final Provider<FcmTokenSynchronizer> tokenSynchronizerProvider;

  private final Provider<RelayPresenceManager> relayPresenceManagerProvider;

  public AltaLinMessagingService_MembersInjector(
      Provider<FcmTokenSynchronizer> tokenSynchronizerProvider,
      Provider<RelayPresenceManager> relayPresenceManagerProvider) {
    this.tokenSynchronizerProvider = tokenSynchronizerProvider;
    this.relayPresenceManagerProvider = relayPresenceManagerProvider;
  }

  public static MembersInjector<AltaLinMessagingService> create(
      Provider<FcmTokenSynchronizer> tokenSynchronizerProvider,
      Provider<RelayPresenceManager> relayPresenceManagerProvider) {
    return new AltaLinMessagingService_MembersInjector(tokenSynchronizerProvider, relayPresenceManagerProvider);
  }

  @Override
  public void injectMembers(AltaLinMessagingService instance) {
    // The token synchronizer is assigned before the relay presence manager. Each provider is asked
    // once per injectMembers call, so a second call writes freshly provided values over the first.
    injectTokenSynchronizer(instance, tokenSynchronizerProvider.get());
    injectRelayPresenceManager(instance, relayPresenceManagerProvider.get());
  }

  /**
   * Writes the field directly and overwrites any value the instance already held.
   */
  public static void injectTokenSynchronizer(AltaLinMessagingService instance,
      FcmTokenSynchronizer tokenSynchronizer) {
    instance.tokenSynchronizer = tokenSynchronizer;
  }

  public static void injectRelayPresenceManager(AltaLinMessagingService instance,
      RelayPresenceManager relayPresenceManager) {
    instance.relayPresenceManager = relayPresenceManager;
  }
}

/*
 * Declares one method that takes a RelayPresenceService to have its fields injected.
 */
package com.altalin.service;

public interface RelayPresenceService_GeneratedInjector {
  void injectRelayPresenceService(RelayPresenceService relayPresenceService);
}

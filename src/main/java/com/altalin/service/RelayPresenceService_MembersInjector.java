/*
 * Injects four fields into an already built RelayPresenceService: a RelayClient, a
 * RelayReceiveCoordinator, a RelayPresenceManager and an FgsBudgetTracker. The manager comes from
 * its own provider, while RelayPresenceManager_Factory builds a manager from its own client and
 * coordinator providers. Whether the service and its manager share those objects therefore depends
 * on how the providers are scoped. injectMembers runs the four static setters in order, and each
 * setter can also be called alone.
 */
package com.altalin.service;

import com.altalin.data.relay.RelayClient;
import com.altalin.data.relay.RelayReceiveCoordinator;
import com.altalin.diagnostics.FgsBudgetTracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RelayPresenceService_MembersInjector implements MembersInjector<RelayPresenceService> {
  private final Provider<RelayClient> relayClientProvider;

  private final Provider<RelayReceiveCoordinator> receiveCoordinatorProvider;

  private final Provider<RelayPresenceManager> relayPresenceManagerProvider;

  private final Provider<FgsBudgetTracker> fgsBudgetTrackerProvider;

  public RelayPresenceService_MembersInjector(Provider<RelayClient> relayClientProvider,
      Provider<RelayReceiveCoordinator> receiveCoordinatorProvider,
      Provider<RelayPresenceManager> relayPresenceManagerProvider,
      Provider<FgsBudgetTracker> fgsBudgetTrackerProvider) {
    this.relayClientProvider = relayClientProvider;
    this.receiveCoordinatorProvider = receiveCoordinatorProvider;
    this.relayPresenceManagerProvider = relayPresenceManagerProvider;
    this.fgsBudgetTrackerProvider = fgsBudgetTrackerProvider;
  }

  public static MembersInjector<RelayPresenceService> create(
      Provider<RelayClient> relayClientProvider,
      Provider<RelayReceiveCoordinator> receiveCoordinatorProvider,
      Provider<RelayPresenceManager> relayPresenceManagerProvider,
      Provider<FgsBudgetTracker> fgsBudgetTrackerProvider) {
    return new RelayPresenceService_MembersInjector(relayClientProvider, receiveCoordinatorProvider, relayPresenceManagerProvider, fgsBudgetTrackerProvider);
  }

  /**
   * Runs only on an existing service object. Until it runs, none of the four fields has been
   * assigned by this class.
   */
  @Override
  public void injectMembers(RelayPresenceService instance) {
    // The order is fixed: client, coordinator, manager, tracker. If a provider throws, the fields
    // after it stay unassigned.
    injectRelayClient(instance, relayClientProvider.get());
    injectReceiveCoordinator(instance, receiveCoordinatorProvider.get());
    injectRelayPresenceManager(instance, relayPresenceManagerProvider.get());
    injectFgsBudgetTracker(instance, fgsBudgetTrackerProvider.get());
  }

  public static void injectRelayClient(RelayPresenceService instance, RelayClient relayClient) {
    // A plain field write that needs relayClient to be package-visible. A later call overwrites
    // the earlier value.
    instance.relayClient = relayClient;
  }

  public static void injectReceiveCoordinator(RelayPresenceService instance,
      RelayReceiveCoordinator receiveCoordinator) {
    instance.receiveCoordinator = receiveCoordinator;
  }

  public static void injectRelayPresenceManager(RelayPresenceService instance,
      RelayPresenceManager relayPresenceManager) {
    instance.relayPresenceManager = relayPresenceManager;
  }

  public static void injectFgsBudgetTracker(RelayPresenceService instance,
      FgsBudgetTracker fgsBudgetTracker) {
    instance.fgsBudgetTracker = fgsBudgetTracker;
  }
}

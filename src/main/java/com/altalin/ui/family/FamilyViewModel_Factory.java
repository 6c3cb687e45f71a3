/*
 * Builds FamilyViewModel instances for Dagger from six providers covering peers, groups,
 * entitlements, sync triggering, gossip fan-out and a clock. create() stores the providers in a
 * factory, get() asks each one for a value, and newInstance() passes those values to the
 * constructor. The factory keeps no state beyond the providers.
 */
package com.altalin.ui.family;

import com.altalin.domain.repository.EntitlementRepository;
import com.altalin.domain.repository.GroupRepository;
import com.altalin.domain.repository.PeerRepository;
import com.altalin.domain.sync.SyncTrigger;
import com.altalin.pairing.GossipFanout;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class FamilyViewModel_Factory implements Factory<FamilyViewModel> {
  private final Provider<PeerRepository> peerRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<EntitlementRepository> entitlementRepositoryProvider;

  private final Provider<SyncTrigger> syncTriggerProvider;

  private final Provider<GossipFanout> gossipFanoutProvider;

  private final Provider<Clock> clockProvider;

  /**
   * Keeps the providers unresolved; nothing is fetched from them until get() is called.
   */
  public FamilyViewModel_Factory(Provider<PeerRepository> peerRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<EntitlementRepository> entitlementRepositoryProvider,
      Provider<SyncTrigger> syncTriggerProvider, Provider<GossipFanout> gossipFanoutProvider,
      Provider<Clock> clockProvider) {
    this.peerRepositoryProvider = peerRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.entitlementRepositoryProvider = entitlementRepositoryProvider;
    this.syncTriggerProvider = syncTriggerProvider;
    this.gossipFanoutProvider = gossipFanoutProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public FamilyViewModel get() {
    return newInstance(peerRepositoryProvider.get(), groupRepositoryProvider.get(), entitlementRepositoryProvider.get(), syncTriggerProvider.get(), gossipFanoutProvider.get(), clockProvider.get());
  }

  public static FamilyViewModel_Factory create(Provider<PeerRepository> peerRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<EntitlementRepository> entitlementRepositoryProvider,
      Provider<SyncTrigger> syncTriggerProvider, Provider<GossipFanout> gossipFanoutProvider,
      Provider<Clock> clockProvider) {
    return new FamilyViewModel_Factory(peerRepositoryProvider, groupRepositoryProvider, entitlementRepositoryProvider, syncTriggerProvider, gossipFanoutProvider, clockProvider);
  }

  /**
   * Builds the view model directly from already-resolved values, bypassing the providers, for
   * callers that hold the dependencies themselves.
   */
  public static FamilyViewModel newInstance(PeerRepository peerRepository,
      GroupRepository groupRepository, EntitlementRepository entitlementRepository,
      SyncTrigger syncTrigger, GossipFanout gossipFanout, Clock clock) {
    return new FamilyViewModel(peerRepository, groupRepository, entitlementRepository, syncTrigger, gossipFanout, clock);
  }
}

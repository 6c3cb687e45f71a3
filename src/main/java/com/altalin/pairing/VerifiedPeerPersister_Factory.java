/*
 * Builds VerifiedPeerPersister objects for Dagger from a pairing repository provider, a sync
 * trigger provider and a GossipFanout provider. get reads the three providers on each call, and
 * newInstance passes the values to the persister's constructor in repository, trigger, fanout
 * order. GossipFanout is requested by its own type, so whatever implementation the graph binds to
 * it is what the persister receives.
 */
package com.altalin.pairing;

import com.altalin.domain.repository.PairingRepository;
import com.altalin.domain.sync.SyncTrigger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VerifiedPeerPersister_Factory implements Factory<VerifiedPeerPersister> {
  private final Provider<PairingRepository> repositoryProvider;

  private final Provider<SyncTrigger> syncTriggerProvider;

  /**
   * InviteSessionHandlerImpl and PairingServiceImpl both depend on VerifiedPeerPersister. Building
   * either of them therefore reaches this provider through the persister.
   */
  private final Provider<GossipFanout> gossipFanoutProvider;

  public VerifiedPeerPersister_Factory(Provider<PairingRepository> repositoryProvider,
      Provider<SyncTrigger> syncTriggerProvider, Provider<GossipFanout> gossipFanoutProvider) {
    this.repositoryProvider = repositoryProvider;
    this.syncTriggerProvider = syncTriggerProvider;
    this.gossipFanoutProvider = gossipFanoutProvider;
  }

  @Override
  public VerifiedPeerPersister get() {
    return newInstance(repositoryProvider.get(), syncTriggerProvider.get(), gossipFanoutProvider.get());
  }

  public static VerifiedPeerPersister_Factory create(
      Provider<PairingRepository> repositoryProvider, Provider<SyncTrigger> syncTriggerProvider,
      Provider<GossipFanout> gossipFanoutProvider) {
    return new VerifiedPeerPersister_Factory(repositoryProvider, syncTriggerProvider, gossipFanoutProvider);
  }

  public static VerifiedPeerPersister newInstance(PairingRepository repository,
      SyncTrigger syncTrigger, GossipFanout gossipFanout) {
    // A new persister is returned on each call, built only from the three values passed in.
    return new VerifiedPeerPersister(repository, syncTrigger, gossipFanout);
  }
}

/*
 * Builds GossipFanoutImpl objects for Dagger from a pairing repository provider and a media sender
 * provider. The providers are stored at construction and read only when get runs, so creating the
 * factory does not create either dependency. get passes the two values to newInstance, which calls
 * the GossipFanoutImpl constructor.
 */
package com.altalin.pairing;

import com.altalin.domain.repository.PairingRepository;
import com.altalin.domain.transfer.MediaSender;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GossipFanoutImpl_Factory implements Factory<GossipFanoutImpl> {
  private final Provider<PairingRepository> pairingRepositoryProvider;

  private final Provider<MediaSender> mediaSenderProvider;

  public GossipFanoutImpl_Factory(Provider<PairingRepository> pairingRepositoryProvider,
      Provider<MediaSender> mediaSenderProvider) {
    this.pairingRepositoryProvider = pairingRepositoryProvider;
    this.mediaSenderProvider = mediaSenderProvider;
  }

  @Override
  public GossipFanoutImpl get() {
    // A new GossipFanoutImpl is returned on each get call.
    return newInstance(pairingRepositoryProvider.get(), mediaSenderProvider.get());
  }

  public static GossipFanoutImpl_Factory create(
      Provider<PairingRepository> pairingRepositoryProvider,
      Provider<MediaSender> mediaSenderProvider) {
    return new GossipFanoutImpl_Factory(pairingRepositoryProvider, mediaSenderProvider);
  }

  public static GossipFanoutImpl newInstance(PairingRepository pairingRepository,
      MediaSender mediaSender) {
    return new GossipFanoutImpl(pairingRepository, mediaSender);
  }
}

/*
 * Builds PairingServiceImpl objects for Dagger from twelve providers. They cover identity keys,
 * the pairing handshake, the pairing repository, the LAN address source, LazySodium, a
 * ChannelOpener, the session registry, relay presence control, a LAN connector, verified-peer
 * persistence, the group repository and default group resolution. Construction and create only
 * store the providers. get reads all twelve in field order, and newInstance forwards them
 * positionally to the service constructor. Every get returns a new service, so any state shared
 * between services, such as the session registry, depends on how that registry is bound in the
 * graph.
 */
package com.altalin.pairing;

import com.goterl.lazysodium.LazySodium;
import com.altalin.crypto.IdentityKeyManager;
import com.altalin.data.repository.DefaultGroupResolver;
import com.altalin.domain.repository.GroupRepository;
import com.altalin.domain.repository.PairingRepository;
import com.altalin.domain.transfer.ChannelOpener;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PairingServiceImpl_Factory implements Factory<PairingServiceImpl> {
  private final Provider<IdentityKeyManager> identityProvider;

  private final Provider<PairingHandshake> handshakeProvider;

  private final Provider<PairingRepository> repositoryProvider;

  /**
   * The field is named lanAddressProvider but holds a Provider of LanAddressProvider. Calling get
   * on it yields the LanAddressProvider object itself, which newInstance receives as lanAddress.
   */
  private final Provider<LanAddressProvider> lanAddressProvider;

  /**
   * The service gets LazySodium both directly here and indirectly through PairingHandshake, whose
   * own factory also takes a LazySodium provider.
   */
  private final Provider<LazySodium> sodiumProvider;

  private final Provider<ChannelOpener> relayChannelOpenerProvider;

  private final Provider<PairingSessionRegistry> registryProvider;

  private final Provider<RelayPresenceController> presenceProvider;

  private final Provider<LanPairingConnector> lanConnectorProvider;

  private final Provider<VerifiedPeerPersister> persisterProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<DefaultGroupResolver> defaultGroupResolverProvider;

  /**
   * No argument is null-checked. A null provider surfaces as a NullPointerException only on the
   * first get.
   */
  public PairingServiceImpl_Factory(Provider<IdentityKeyManager> identityProvider,
      Provider<PairingHandshake> handshakeProvider,
      Provider<PairingRepository> repositoryProvider,
      Provider<LanAddressProvider> lanAddressProvider, Provider<LazySodium> sodiumProvider,
      Provider<ChannelOpener> relayChannelOpenerProvider,
      Provider<PairingSessionRegistry> registryProvider,
      Provider<RelayPresenceController> presenceProvider,
      Provider<LanPairingConnector> lanConnectorProvider,
      Provider<VerifiedPeerPersister> persisterProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<DefaultGroupResolver> defaultGroupResolverProvider) {
    this.identityProvider = identityProvider;
    this.handshakeProvider = handshakeProvider;
    this.repositoryProvider = repositoryProvider;
    this.lanAddressProvider = lanAddressProvider;
    this.sodiumProvider = sodiumProvider;
    this.relayChannelOpenerProvider = relayChannelOpenerProvider;
    this.registryProvider = registryProvider;
    this.presenceProvider = presenceProvider;
    this.lanConnectorProvider = lanConnectorProvider;
    this.persisterProvider = persisterProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.defaultGroupResolverProvider = defaultGroupResolverProvider;
  }

  @Override
  public PairingServiceImpl get() {
    // Each of the twelve providers is asked once per call. If any provider throws, no service is
    // built and the exception propagates from get.
    return newInstance(identityProvider.get(), handshakeProvider.get(), repositoryProvider.get(), lanAddressProvider.get(), sodiumProvider.get(), relayChannelOpenerProvider.get(), registryProvider.get(), presenceProvider.get(), lanConnectorProvider.get(), persisterProvider.get(), groupRepositoryProvider.get(), defaultGroupResolverProvider.get());
  }

  public static PairingServiceImpl_Factory create(Provider<IdentityKeyManager> identityProvider,
      Provider<PairingHandshake> handshakeProvider,
      Provider<PairingRepository> repositoryProvider,
      Provider<LanAddressProvider> lanAddressProvider, Provider<LazySodium> sodiumProvider,
      Provider<ChannelOpener> relayChannelOpenerProvider,
      Provider<PairingSessionRegistry> registryProvider,
      Provider<RelayPresenceController> presenceProvider,
      Provider<LanPairingConnector> lanConnectorProvider,
      Provider<VerifiedPeerPersister> persisterProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<DefaultGroupResolver> defaultGroupResolverProvider) {
    return new PairingServiceImpl_Factory(identityProvider, handshakeProvider, repositoryProvider, lanAddressProvider, sodiumProvider, relayChannelOpenerProvider, registryProvider, presenceProvider, lanConnectorProvider, persisterProvider, groupRepositoryProvider, defaultGroupResolverProvider);
  }

  /**
   * All twelve parameter types differ, so a reordered argument list fails to compile instead of
   * silently swapping dependencies. Adding a constructor parameter to PairingServiceImpl requires
   * changes here too: a new field, a constructor parameter and a create parameter, plus a new get
   * argument.
   */
  public static PairingServiceImpl newInstance(IdentityKeyManager identity,
      PairingHandshake handshake, PairingRepository repository, LanAddressProvider lanAddress,
      LazySodium sodium, ChannelOpener relayChannelOpener, PairingSessionRegistry registry,
      RelayPresenceController presence, LanPairingConnector lanConnector,
      VerifiedPeerPersister persister, GroupRepository groupRepository,
      DefaultGroupResolver defaultGroupResolver) {
    return new PairingServiceImpl(identity, handshake, repository, lanAddress, sodium, relayChannelOpener, registry, presence, lanConnector, persister, groupRepository, defaultGroupResolver);
  }
}

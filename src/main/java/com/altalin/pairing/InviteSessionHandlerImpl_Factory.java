/*
 * Builds InviteSessionHandlerImpl objects for Dagger from ten providers. They cover identity keys,
 * the pairing handshake, the pairing, peer and group repositories, invite storage, verified-peer
 * persistence, join notification, default group resolution and a java.time Clock. The constructor
 * and create only store the providers, so no dependency is built until get runs. get reads each
 * provider once, in field order, and passes the values positionally to newInstance, which forwards
 * them unchanged to the handler's constructor.
 */
package com.altalin.pairing;

import com.altalin.crypto.IdentityKeyManager;
import com.altalin.data.local.dao.InviteDao;
import com.altalin.data.repository.DefaultGroupResolver;
import com.altalin.domain.repository.GroupRepository;
import com.altalin.domain.repository.PairingRepository;
import com.altalin.domain.repository.PeerRepository;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class InviteSessionHandlerImpl_Factory implements Factory<InviteSessionHandlerImpl> {
  private final Provider<IdentityKeyManager> identityProvider;

  private final Provider<PairingHandshake> handshakeProvider;

  private final Provider<PairingRepository> pairingRepositoryProvider;

  private final Provider<PeerRepository> peerRepositoryProvider;

  private final Provider<InviteDao> inviteDaoProvider;

  private final Provider<VerifiedPeerPersister> persisterProvider;

  private final Provider<FamilyJoinNotifier> joinNotifierProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<DefaultGroupResolver> defaultGroupResolverProvider;

  /**
   * The handler receives its Clock through this provider, so its time source is whatever Clock the
   * graph binds, such as a fixed clock instead of the system clock.
   */
  private final Provider<Clock> clockProvider;

  /**
   * No argument is null-checked. A null provider fails with a NullPointerException only when get
   * is first called.
   */
  public InviteSessionHandlerImpl_Factory(Provider<IdentityKeyManager> identityProvider,
      Provider<PairingHandshake> handshakeProvider,
      Provider<PairingRepository> pairingRepositoryProvider,
      Provider<PeerRepository> peerRepositoryProvider, Provider<InviteDao> inviteDaoProvider,
      Provider<VerifiedPeerPersister> persisterProvider,
      Provider<FamilyJoinNotifier> joinNotifierProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<DefaultGroupResolver> defaultGroupResolverProvider, Provider<Clock> clockProvider) {
    this.identityProvider = identityProvider;
    this.handshakeProvider = handshakeProvider;
    this.pairingRepositoryProvider = pairingRepositoryProvider;
    this.peerRepositoryProvider = peerRepositoryProvider;
    this.inviteDaoProvider = inviteDaoProvider;
    this.persisterProvider = persisterProvider;
    this.joinNotifierProvider = joinNotifierProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.defaultGroupResolverProvider = defaultGroupResolverProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public InviteSessionHandlerImpl get() {
    // All ten providers are read on every call and a new handler is returned each time. If any
    // provider throws, no handler is built and the exception propagates out of get.
    return newInstance(identityProvider.get(), handshakeProvider.get(), pairingRepositoryProvider.get(), peerRepositoryProvider.get(), inviteDaoProvider.get(), persisterProvider.get(), joinNotifierProvider.get(), groupRepositoryProvider.get(), defaultGroupResolverProvider.get(), clockProvider.get());
  }

  public static InviteSessionHandlerImpl_Factory create(
      Provider<IdentityKeyManager> identityProvider, Provider<PairingHandshake> handshakeProvider,
      Provider<PairingRepository> pairingRepositoryProvider,
      Provider<PeerRepository> peerRepositoryProvider, Provider<InviteDao> inviteDaoProvider,
      Provider<VerifiedPeerPersister> persisterProvider,
      Provider<FamilyJoinNotifier> joinNotifierProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<DefaultGroupResolver> defaultGroupResolverProvider, Provider<Clock> clockProvider) {
    return new InviteSessionHandlerImpl_Factory(identityProvider, handshakeProvider, pairingRepositoryProvider, peerRepositoryProvider, inviteDaoProvider, persisterProvider, joinNotifierProvider, groupRepositoryProvider, defaultGroupResolverProvider, clockProvider);
  }

  /**
   * Every parameter has a distinct type, so swapping two arguments fails to compile rather than
   * mis-wiring the handler. A change to the handler's constructor must be mirrored in this
   * parameter list, the fields, the constructor, create and get.
   */
  public static InviteSessionHandlerImpl newInstance(IdentityKeyManager identity,
      PairingHandshake handshake, PairingRepository pairingRepository,
      PeerRepository peerRepository, InviteDao inviteDao, VerifiedPeerPersister persister,
      FamilyJoinNotifier joinNotifier, GroupRepository groupRepository,
      DefaultGroupResolver defaultGroupResolver, Clock clock) {
    return new InviteSessionHandlerImpl(identity, handshake, pairingRepository, peerRepository, inviteDao, persister, joinNotifier, groupRepository, defaultGroupResolver, clock);
  }
}

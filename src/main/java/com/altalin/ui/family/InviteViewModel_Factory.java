/*
 * Builds InviteViewModel instances for Dagger from providers of the invite repository, the peer
 * repository, the identity key manager and analytics. create() only wraps the providers, get()
 * resolves each one once, and newInstance() hands the values to the constructor.
 */
package com.altalin.ui.family;

import com.altalin.analytics.Analytics;
import com.altalin.crypto.IdentityKeyManager;
import com.altalin.domain.repository.InviteRepository;
import com.altalin.domain.repository.PeerRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InviteViewModel_Factory implements Factory<InviteViewModel> {
  private final Provider<InviteRepository> inviteRepositoryProvider;

  private final Provider<PeerRepository> peerRepositoryProvider;

  private final Provider<IdentityKeyManager> identityProvider;

  private final Provider<Analytics> analyticsProvider;

  /**
   * Holds the providers as given; none is called here, so dependency lookup is deferred to get().
   */
  public InviteViewModel_Factory(Provider<InviteRepository> inviteRepositoryProvider,
      Provider<PeerRepository> peerRepositoryProvider, Provider<IdentityKeyManager> identityProvider,
      Provider<Analytics> analyticsProvider) {
    this.inviteRepositoryProvider = inviteRepositoryProvider;
    this.peerRepositoryProvider = peerRepositoryProvider;
    this.identityProvider = identityProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public InviteViewModel get() {
    return newInstance(inviteRepositoryProvider.get(), peerRepositoryProvider.get(), identityProvider.get(), analyticsProvider.get());
  }

  public static InviteViewModel_Factory create(Provider<InviteRepository> inviteRepositoryProvider,
      Provider<PeerRepository> peerRepositoryProvider, Provider<IdentityKeyManager> identityProvider,
      Provider<Analytics> analyticsProvider) {
    return new InviteViewModel_Factory(inviteRepositoryProvider, peerRepositoryProvider, identityProvider, analyticsProvider);
  }

  /**
   * Parameters follow the constructor order: invite repository, peer repository, identity manager,
   * analytics.
   */
  public static InviteViewModel newInstance(InviteRepository inviteRepository,
      PeerRepository peerRepository, IdentityKeyManager identity, Analytics analytics) {
    return new InviteViewModel(inviteRepository, peerRepository, identity, analytics);
  }
}

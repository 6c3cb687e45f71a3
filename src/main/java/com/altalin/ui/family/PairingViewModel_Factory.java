/*
 * Builds PairingViewModel instances for Dagger from a pairing service provider and an analytics
 * provider. get() resolves both and forwards them to newInstance(), which calls the constructor.
 */
package com.altalin.ui.family;

import com.altalin.analytics.Analytics;
import com.altalin.pairing.PairingService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PairingViewModel_Factory implements Factory<PairingViewModel> {
  private final Provider<PairingService> pairingServiceProvider;

  private final Provider<Analytics> analyticsProvider;

  public PairingViewModel_Factory(Provider<PairingService> pairingServiceProvider,
      Provider<Analytics> analyticsProvider) {
    this.pairingServiceProvider = pairingServiceProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public PairingViewModel get() {
    return newInstance(pairingServiceProvider.get(), analyticsProvider.get());
  }

  public static PairingViewModel_Factory create(
      Provider<PairingService> pairingServiceProvider, Provider<Analytics> analyticsProvider) {
    return new PairingViewModel_Factory(pairingServiceProvider, analyticsProvider);
  }

  /**
   * Skips the providers, for callers that already hold both dependencies.
   */
  public static PairingViewModel newInstance(PairingService pairingService, Analytics analytics) {
    return new PairingViewModel(pairingService, analytics);
  }
}

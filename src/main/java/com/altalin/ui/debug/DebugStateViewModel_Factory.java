/*
 * Builds DebugStateViewModel instances for Dagger from four providers. create() wraps a set of
 * providers into a factory, get() pulls one value from each provider, and newInstance() passes
 * those values to the constructor.
 */
package com.altalin.ui.debug;

import com.altalin.domain.debug.DebugPeerActions;
import com.altalin.domain.debug.DebugRuntimeStatus;
import com.altalin.domain.debug.DebugStateRepository;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class DebugStateViewModel_Factory implements Factory<DebugStateViewModel> {
  private final Provider<DebugStateRepository> repositoryProvider;

  private final Provider<DebugRuntimeStatus> runtimeStatusProvider;

  private final Provider<DebugPeerActions> peerActionsProvider;

  private final Provider<Clock> clockProvider;

  /**
   * Stores the providers without calling them, so no dependency is resolved until get() runs.
   */
  public DebugStateViewModel_Factory(Provider<DebugStateRepository> repositoryProvider,
      Provider<DebugRuntimeStatus> runtimeStatusProvider,
      Provider<DebugPeerActions> peerActionsProvider, Provider<Clock> clockProvider) {
    this.repositoryProvider = repositoryProvider;
    this.runtimeStatusProvider = runtimeStatusProvider;
    this.peerActionsProvider = peerActionsProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public DebugStateViewModel get() {
    return newInstance(repositoryProvider.get(), runtimeStatusProvider.get(), peerActionsProvider.get(), clockProvider.get());
  }

  public static DebugStateViewModel_Factory create(
      Provider<DebugStateRepository> repositoryProvider,
      Provider<DebugRuntimeStatus> runtimeStatusProvider,
      Provider<DebugPeerActions> peerActionsProvider, Provider<Clock> clockProvider) {
    return new DebugStateViewModel_Factory(repositoryProvider, runtimeStatusProvider, peerActionsProvider, clockProvider);
  }

  /**
   * Argument order must match the DebugStateViewModel constructor, which takes the same four
   * values in this order.
   */
  public static DebugStateViewModel newInstance(DebugStateRepository repository,
      DebugRuntimeStatus runtimeStatus, DebugPeerActions peerActions, Clock clock) {
    return new DebugStateViewModel(repository, runtimeStatus, peerActions, clock);
  }
}

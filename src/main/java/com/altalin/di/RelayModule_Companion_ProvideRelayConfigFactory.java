/*
 * Supplies RelayConfig without inputs: get() and the static provideRelayConfig both call the
 * companion's provideRelayConfig, and a null result raises NullPointerException.
 */
package com.altalin.di;

import com.altalin.data.relay.RelayConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for the RelayConfig provided by RelayModule's companion object.
 */
public final class RelayModule_Companion_ProvideRelayConfigFactory implements Factory<RelayConfig> {
  @Override
  public RelayConfig get() {
    return provideRelayConfig();
  }

  /**
   * create() hands back one shared factory, built lazily when InstanceHolder is first loaded on
   * the first create() call.
   */
  public static RelayModule_Companion_ProvideRelayConfigFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RelayConfig provideRelayConfig() {
    return Preconditions.checkNotNullFromProvides(RelayModule.Companion.provideRelayConfig());
  }

  private static final class InstanceHolder {
    private static final RelayModule_Companion_ProvideRelayConfigFactory INSTANCE = new RelayModule_Companion_ProvideRelayConfigFactory();
  }
}

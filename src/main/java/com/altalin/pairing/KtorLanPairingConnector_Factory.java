/*
 * Supplies KtorLanPairingConnector objects for Dagger with no dependencies. create always returns
 * one shared factory held in a lazily loaded holder class, while get and newInstance build a new
 * connector on each call.
 */
package com.altalin.pairing;

import dagger.internal.Factory;

public final class KtorLanPairingConnector_Factory implements Factory<KtorLanPairingConnector> {
  @Override
  public KtorLanPairingConnector get() {
    return newInstance();
  }

  public static KtorLanPairingConnector_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static KtorLanPairingConnector newInstance() {
    return new KtorLanPairingConnector();
  }

  private static final class InstanceHolder {
    private static final KtorLanPairingConnector_Factory INSTANCE = new KtorLanPairingConnector_Factory();
  }
}

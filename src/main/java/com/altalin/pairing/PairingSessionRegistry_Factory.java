/*
 * Supplies PairingSessionRegistry objects with no dependencies. The shared factory returned by
 * create lives in InstanceHolder, so it is made once, when that class is first used. get does not
 * cache and returns a fresh registry on every call.
 */
package com.altalin.pairing;

import dagger.internal.Factory;

public final class PairingSessionRegistry_Factory implements Factory<PairingSessionRegistry> {
  @Override
  public PairingSessionRegistry get() {
    return newInstance();
  }

  public static PairingSessionRegistry_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PairingSessionRegistry newInstance() {
    return new PairingSessionRegistry();
  }

  private static final class InstanceHolder {
    private static final PairingSessionRegistry_Factory INSTANCE = new PairingSessionRegistry_Factory();
  }
}

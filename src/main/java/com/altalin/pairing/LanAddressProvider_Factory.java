/*
 * Creates LanAddressProvider objects, which take no constructor arguments. create returns the
 * single factory stored in InstanceHolder, which is initialised when that nested class is first
 * used. get still builds a new LanAddressProvider each time.
 */
package com.altalin.pairing;

import dagger.internal.Factory;

public final class LanAddressProvider_Factory implements Factory<LanAddressProvider> {
  @Override
  public LanAddressProvider get() {
    return newInstance();
  }

  public static LanAddressProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LanAddressProvider newInstance() {
    return new LanAddressProvider();
  }

  private static final class InstanceHolder {
    private static final LanAddressProvider_Factory INSTANCE = new LanAddressProvider_Factory();
  }
}

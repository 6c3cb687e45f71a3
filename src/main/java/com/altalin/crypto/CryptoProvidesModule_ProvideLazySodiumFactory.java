package com.altalin.crypto;

import com.goterl.lazysodium.LazySodium;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for the LazySodium instance. Each get() loads a new one; the component keeps the one it
 * shares.
 */
public final class CryptoProvidesModule_ProvideLazySodiumFactory implements Factory<LazySodium> {
  @Override
  public LazySodium get() {
    return provideLazySodium();
  }

  public static CryptoProvidesModule_ProvideLazySodiumFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LazySodium provideLazySodium() {
    return Preconditions.checkNotNullFromProvides(CryptoProvidesModule.INSTANCE.provideLazySodium());
  }

  private static final class InstanceHolder {
    private static final CryptoProvidesModule_ProvideLazySodiumFactory INSTANCE = new CryptoProvidesModule_ProvideLazySodiumFactory();
  }
}

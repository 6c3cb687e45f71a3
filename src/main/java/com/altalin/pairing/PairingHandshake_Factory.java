/*
 * Builds PairingHandshake objects for Dagger from a LazySodium provider, the libsodium binding
 * that the handshake receives. get reads the provider on each call and passes the value to
 * newInstance, which calls the PairingHandshake constructor.
 */
package com.altalin.pairing;

import com.goterl.lazysodium.LazySodium;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PairingHandshake_Factory implements Factory<PairingHandshake> {
  private final Provider<LazySodium> sodiumProvider;

  public PairingHandshake_Factory(Provider<LazySodium> sodiumProvider) {
    this.sodiumProvider = sodiumProvider;
  }

  @Override
  public PairingHandshake get() {
    return newInstance(sodiumProvider.get());
  }

  public static PairingHandshake_Factory create(Provider<LazySodium> sodiumProvider) {
    return new PairingHandshake_Factory(sodiumProvider);
  }

  public static PairingHandshake newInstance(LazySodium sodium) {
    return new PairingHandshake(sodium);
  }
}

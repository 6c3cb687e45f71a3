/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. It uses one shared instance, since the
 * factory holds no state.
 */
package com.altalin.ui.albums;

import dagger.internal.Factory;

public final class AlbumDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The boolean from provide is boxed to Boolean to satisfy the Factory type.
    return provide();
  }

  public static AlbumDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder is initialized on first use, so the single instance is created lazily, and
    // class initialization makes that thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AlbumDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final AlbumDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AlbumDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

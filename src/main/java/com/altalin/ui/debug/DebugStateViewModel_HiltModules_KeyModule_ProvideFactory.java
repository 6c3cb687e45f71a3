/*
 * Supplies the debug view model's true map marker to Dagger by delegating to KeyModule.provide(),
 * through one shared factory that has no fields.
 */
package com.altalin.ui.debug;

import dagger.internal.Factory;

public final class DebugStateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DebugStateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DebugStateViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is loaded only on the first create() call, so the JVM's class initialization
   * builds the single instance lazily.
   */
  private static final class InstanceHolder {
    private static final DebugStateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DebugStateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

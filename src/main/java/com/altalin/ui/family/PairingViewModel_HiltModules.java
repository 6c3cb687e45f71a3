/*
 * Registers PairingViewModel for Hilt's view-model lookup: KeyModule adds a true flag and
 * BindsModule adds the view model as a ViewModel, both keyed by PairingViewModel.class.
 */
package com.altalin.ui.family;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PairingViewModel_HiltModules {
  /**
   * Only hosts the two nested modules; the private constructor blocks instantiation.
   */
  private PairingViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PairingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PairingViewModel.class)
    public abstract ViewModel binds(PairingViewModel vm);
  }
}

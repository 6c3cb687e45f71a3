/*
 * Makes DebugStateViewModel available through Hilt's class-keyed maps: KeyModule adds a true
 * marker and BindsModule adds the view model, both under DebugStateViewModel.class.
 */
package com.altalin.ui.debug;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DebugStateViewModel_HiltModules {
  private DebugStateViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DebugStateViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Dagger supplies this entry from DebugStateViewModel's own injection, so the method has no
     * body.
     */
    @Binds
    @IntoMap
    @LazyClassKey(DebugStateViewModel.class)
    public abstract ViewModel binds(DebugStateViewModel vm);
  }
}

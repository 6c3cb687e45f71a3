/*
 * Registers InviteViewModel for Hilt's view-model lookup: KeyModule adds a true flag and
 * BindsModule adds the view model as a ViewModel, both under the InviteViewModel.class key.
 */
package com.altalin.ui.family;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InviteViewModel_HiltModules {
  private InviteViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(InviteViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * No body is needed because Dagger fills this entry from InviteViewModel's own injection.
     */
    @Binds
    @IntoMap
    @LazyClassKey(InviteViewModel.class)
    public abstract ViewModel binds(InviteViewModel vm);
  }
}

/*
 * Makes AlbumsViewModel reachable through Hilt's class-keyed view-model maps. A key module
 * contributes a true flag, and a binds module contributes the view model itself.
 */
package com.altalin.ui.albums;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlbumsViewModel_HiltModules {
  private AlbumsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AlbumsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Uses the injectable AlbumsViewModel as the ViewModel map value, so the method needs no body.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AlbumsViewModel.class)
    public abstract ViewModel binds(AlbumsViewModel vm);
  }
}

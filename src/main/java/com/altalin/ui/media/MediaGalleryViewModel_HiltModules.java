/*
 * Registers MediaGalleryViewModel with Hilt's view model map. BindsModule binds the class into a
 * map of ViewModel entries keyed lazily by class, and KeyModule adds a true entry under the same
 * key to mark it as injectable.
 */
package com.altalin.ui.media;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MediaGalleryViewModel_HiltModules {
  private MediaGalleryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MediaGalleryViewModel.class)
    public abstract ViewModel binds(MediaGalleryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MediaGalleryViewModel.class)
    public static boolean provide() {
      // Only the presence of the key matters; the value carries no information.
      return true;
    }
  }
}

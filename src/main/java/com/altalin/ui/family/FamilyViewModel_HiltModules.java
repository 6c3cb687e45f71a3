/*
 * Registers FamilyViewModel for Hilt's view-model lookup: KeyModule contributes a true flag and
 * BindsModule the view model itself, both keyed by FamilyViewModel.class.
 */
package com.altalin.ui.family;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FamilyViewModel_HiltModules {
  private FamilyViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The constant true only records that a map entry exists for this class.
     */
    @Provides
    @IntoMap
    @LazyClassKey(FamilyViewModel.class)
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
    @LazyClassKey(FamilyViewModel.class)
    public abstract ViewModel binds(FamilyViewModel vm);
  }
}

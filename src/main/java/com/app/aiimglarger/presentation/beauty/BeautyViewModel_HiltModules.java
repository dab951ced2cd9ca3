package com.app.aiimglarger.presentation.beauty;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Holder for the Hilt modules that register BeautyViewModel. It is never instantiated.
 */
public final class BeautyViewModel_HiltModules {
  private BeautyViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key is the fully qualified class name and must equal the KeyModule string.
     */
    @Binds
    @IntoMap
    @StringKey("com.app.aiimglarger.presentation.beauty.BeautyViewModel")
    public abstract ViewModel binds(BeautyViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * This adds the matching class name to the view model key set.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.app.aiimglarger.presentation.beauty.BeautyViewModel";
    }
  }
}

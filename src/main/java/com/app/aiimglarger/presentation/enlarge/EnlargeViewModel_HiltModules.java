package com.app.aiimglarger.presentation.enlarge;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Holds the two modules that register EnlargeViewModel: one puts it into the view model map, the
 * other adds its key to the key set.
 */
public final class EnlargeViewModel_HiltModules {
  private EnlargeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key must equal the string returned by KeyModule.provide, or the view model cannot be
     * looked up by its key.
     */
    @Binds
    @IntoMap
    @StringKey("com.app.aiimglarger.presentation.enlarge.EnlargeViewModel")
    public abstract ViewModel binds(EnlargeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Contributes the fully qualified class name to a set, so duplicates across modules collapse
     * into one entry.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.app.aiimglarger.presentation.enlarge.EnlargeViewModel";
    }
  }
}

package com.app.aiimglarger.presentation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Holds the Hilt key and binding modules that register MainViewModel.
 */
public final class MainViewModel_HiltModules {
  private MainViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the view model's class name to the set of keys that Hilt treats as injectable view
     * models.
     */
    @Provides
    @IntoSet
    public static String provide() {
      // This string must equal the StringKey below, or the key and binding won't match.
      return "com.app.aiimglarger.presentation.MainViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Maps the same name to MainViewModel, so the Hilt view model factory can look it up by class
     * name.
     */
    @Binds
    @IntoMap
    @StringKey("com.app.aiimglarger.presentation.MainViewModel")
    public abstract ViewModel binds(MainViewModel vm);
  }
}

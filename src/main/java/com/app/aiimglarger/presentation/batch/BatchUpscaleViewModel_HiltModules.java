package com.app.aiimglarger.presentation.batch;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Holder for the Hilt modules that register BatchUpscaleViewModel. It is never instantiated.
 */
public final class BatchUpscaleViewModel_HiltModules {
  private BatchUpscaleViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key is the fully qualified class name. It must match the string returned by
     * KeyModule.provide().
     */
    @Binds
    @IntoMap
    @StringKey("com.app.aiimglarger.presentation.batch.BatchUpscaleViewModel")
    public abstract ViewModel binds(BatchUpscaleViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * This contributes the same class name to the set of view model keys.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.app.aiimglarger.presentation.batch.BatchUpscaleViewModel";
    }
  }
}

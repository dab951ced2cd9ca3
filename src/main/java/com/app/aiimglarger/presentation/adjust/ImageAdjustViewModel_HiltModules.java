package com.app.aiimglarger.presentation.adjust;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Holder for the two Hilt modules that register ImageAdjustViewModel. It is never instantiated.
 */
public final class ImageAdjustViewModel_HiltModules {
  private ImageAdjustViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This puts the view model into the ViewModel map. The key is its fully qualified class name,
     * and it must equal the string in KeyModule.
     */
    @Binds
    @IntoMap
    @StringKey("com.app.aiimglarger.presentation.adjust.ImageAdjustViewModel")
    public abstract ViewModel binds(ImageAdjustViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * This adds the same class name to the key set, which marks which view models may be
     * requested.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.app.aiimglarger.presentation.adjust.ImageAdjustViewModel";
    }
  }
}

package com.app.aiimglarger.presentation.adjust;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for the key string. It is stateless, so one shared instance serves every caller.
 */
public final class ImageAdjustViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ImageAdjustViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // A null from provide() throws here rather than entering the set.
    return Preconditions.checkNotNullFromProvides(ImageAdjustViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class defers creating the singleton until create() is first called.
   */
  private static final class InstanceHolder {
    private static final ImageAdjustViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ImageAdjustViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

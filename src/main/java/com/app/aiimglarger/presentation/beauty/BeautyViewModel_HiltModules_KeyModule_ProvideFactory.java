package com.app.aiimglarger.presentation.beauty;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for the key string. It is stateless, so one shared instance is used.
 */
public final class BeautyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static BeautyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // A null key throws here instead of being added to the set.
    return Preconditions.checkNotNullFromProvides(BeautyViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The singleton is created lazily when create() is first called.
   */
  private static final class InstanceHolder {
    private static final BeautyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BeautyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

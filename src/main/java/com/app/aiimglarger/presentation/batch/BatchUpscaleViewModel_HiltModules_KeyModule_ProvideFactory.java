package com.app.aiimglarger.presentation.batch;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for the key string. It is stateless, so a single shared instance is returned by
 * create().
 */
public final class BatchUpscaleViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static BatchUpscaleViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // This fails fast if the provided key is null.
    return Preconditions.checkNotNullFromProvides(BatchUpscaleViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The singleton is created lazily on the first create() call.
   */
  private static final class InstanceHolder {
    private static final BatchUpscaleViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BatchUpscaleViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

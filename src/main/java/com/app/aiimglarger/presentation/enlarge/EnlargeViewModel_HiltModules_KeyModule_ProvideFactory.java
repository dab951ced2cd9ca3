package com.app.aiimglarger.presentation.enlarge;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Stateless factory for the EnlargeViewModel key string, shared as a single instance.
 */
public final class EnlargeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static EnlargeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns the lazily created holder instance, so no new factory is allocated per call.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Fails at runtime if the module method ever returns null, rather than passing null into the
    // key set.
    return Preconditions.checkNotNullFromProvides(EnlargeViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final EnlargeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EnlargeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

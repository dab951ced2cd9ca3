package com.app.aiimglarger.presentation.history;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Stateless factory for the HistoryDetailViewModel key string, reused through a single holder
 * instance.
 */
public final class HistoryDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HistoryDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class defers creation of the shared instance until first use.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module ever returns null, so no null key reaches the set.
    return Preconditions.checkNotNullFromProvides(HistoryDetailViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final HistoryDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HistoryDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

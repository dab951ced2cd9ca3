package com.app.aiimglarger.presentation.history;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Registers HistoryDetailViewModel through a map binding and a key set entry that must use the
 * same class name string.
 */
public final class HistoryDetailViewModel_HiltModules {
  private HistoryDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This string key must match KeyModule.provide exactly, otherwise lookup by key finds no view
     * model.
     */
    @Binds
    @IntoMap
    @StringKey("com.app.aiimglarger.presentation.history.HistoryDetailViewModel")
    public abstract ViewModel binds(HistoryDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the fully qualified class name to the key set; duplicates collapse into one entry.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.app.aiimglarger.presentation.history.HistoryDetailViewModel";
    }
  }
}

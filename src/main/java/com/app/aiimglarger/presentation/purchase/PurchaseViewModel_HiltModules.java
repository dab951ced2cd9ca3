package com.app.aiimglarger.presentation.purchase;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class PurchaseViewModel_HiltModules {
  private PurchaseViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key must match the string KeyModule.provide returns exactly; otherwise the map entry and
     * the key set no longer refer to the same class.
     */
    @Binds
    @IntoMap
    @StringKey("com.app.aiimglarger.presentation.purchase.PurchaseViewModel")
    public abstract ViewModel binds(PurchaseViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.app.aiimglarger.presentation.purchase.PurchaseViewModel";
    }
  }
}

/*
 * Builds FilterPresetManager for dependency injection. Nothing is resolved when the factory is
 * made; the Context is taken from the provider only inside get(), which then calls newInstance to
 * construct a new manager per call.
 */
package com.app.aiimglarger.domain.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FilterPresetManager_Factory implements Factory<FilterPresetManager> {
  private final Provider<Context> contextProvider;

  public FilterPresetManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FilterPresetManager get() {
    return newInstance(contextProvider.get());
  }

  public static FilterPresetManager_Factory create(Provider<Context> contextProvider) {
    return new FilterPresetManager_Factory(contextProvider);
  }

  public static FilterPresetManager newInstance(Context context) {
    return new FilterPresetManager(context);
  }
}

/*
 * Hands out LUTManager objects: get() asks the held provider for a Context and forwards it to
 * newInstance, the constructor wrapper, so each call builds a separate LUTManager instead of
 * reusing one.
 */
package com.app.aiimglarger.domain.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LUTManager_Factory implements Factory<LUTManager> {
  private final Provider<Context> contextProvider;

  public LUTManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LUTManager get() {
    return newInstance(contextProvider.get());
  }

  public static LUTManager_Factory create(Provider<Context> contextProvider) {
    return new LUTManager_Factory(contextProvider);
  }

  public static LUTManager newInstance(Context context) {
    return new LUTManager(context);
  }
}

/*
 * Creates ImageAdjustProcessor objects for Dagger's graph. The stored Context provider is queried
 * on each get(), and the result goes through the static newInstance, which callers can also use
 * directly to build one from an existing Context.
 */
package com.app.aiimglarger.domain.processor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageAdjustProcessor_Factory implements Factory<ImageAdjustProcessor> {
  private final Provider<Context> contextProvider;

  public ImageAdjustProcessor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageAdjustProcessor get() {
    return newInstance(contextProvider.get());
  }

  public static ImageAdjustProcessor_Factory create(Provider<Context> contextProvider) {
    return new ImageAdjustProcessor_Factory(contextProvider);
  }

  public static ImageAdjustProcessor newInstance(Context context) {
    return new ImageAdjustProcessor(context);
  }
}

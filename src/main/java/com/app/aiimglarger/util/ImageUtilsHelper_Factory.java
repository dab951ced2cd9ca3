/*
 * Produces ImageUtilsHelper instances for Dagger by pairing a held Context provider with get(),
 * which fetches a Context on each call and builds a new helper through newInstance.
 */
package com.app.aiimglarger.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageUtilsHelper_Factory implements Factory<ImageUtilsHelper> {
  private final Provider<Context> contextProvider;

  public ImageUtilsHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Nothing is cached here, so two calls give two distinct helper objects.
   */
  @Override
  public ImageUtilsHelper get() {
    return newInstance(contextProvider.get());
  }

  public static ImageUtilsHelper_Factory create(Provider<Context> contextProvider) {
    return new ImageUtilsHelper_Factory(contextProvider);
  }

  public static ImageUtilsHelper newInstance(Context context) {
    return new ImageUtilsHelper(context);
  }
}

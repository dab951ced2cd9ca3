/*
 * Creates ImageSaveHelper objects for Dagger; the stored Context provider is resolved inside get()
 * on every call, and the result goes through newInstance to the constructor.
 */
package com.app.aiimglarger.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageSaveHelper_Factory implements Factory<ImageSaveHelper> {
  private final Provider<Context> contextProvider;

  public ImageSaveHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageSaveHelper get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only wraps the provider; nothing is resolved until get() runs.
   */
  public static ImageSaveHelper_Factory create(Provider<Context> contextProvider) {
    return new ImageSaveHelper_Factory(contextProvider);
  }

  public static ImageSaveHelper newInstance(Context context) {
    return new ImageSaveHelper(context);
  }
}

/*
 * Lets Dagger build ImagePickerHelper from a Context provider: get() resolves the Context each
 * time and passes it to newInstance, which constructs a new helper.
 */
package com.app.aiimglarger.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImagePickerHelper_Factory implements Factory<ImagePickerHelper> {
  private final Provider<Context> contextProvider;

  public ImagePickerHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImagePickerHelper get() {
    return newInstance(contextProvider.get());
  }

  public static ImagePickerHelper_Factory create(Provider<Context> contextProvider) {
    return new ImagePickerHelper_Factory(contextProvider);
  }

  /**
   * Usable without a provider when a Context is already in hand.
   */
  public static ImagePickerHelper newInstance(Context context) {
    return new ImagePickerHelper(context);
  }
}

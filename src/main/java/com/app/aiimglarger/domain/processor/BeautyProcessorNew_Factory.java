/*
 * Supplies BeautyProcessorNew instances to Dagger: the factory keeps a Context provider, and every
 * get() call fetches a Context from it and hands that to newInstance, which runs the constructor,
 * so each call yields a fresh object.
 */
package com.app.aiimglarger.domain.processor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BeautyProcessorNew_Factory implements Factory<BeautyProcessorNew> {
  private final Provider<Context> contextProvider;

  public BeautyProcessorNew_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BeautyProcessorNew get() {
    return newInstance(contextProvider.get());
  }

  public static BeautyProcessorNew_Factory create(Provider<Context> contextProvider) {
    return new BeautyProcessorNew_Factory(contextProvider);
  }

  public static BeautyProcessorNew newInstance(Context context) {
    return new BeautyProcessorNew(context);
  }
}

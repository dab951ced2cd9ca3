/*
 * Produces FaceDetectionService objects on demand: create wraps a Context provider, get() pulls a
 * Context from it each time it runs, and newInstance constructs a new service with that Context,
 * so no instance is cached here.
 */
package com.app.aiimglarger.domain.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FaceDetectionService_Factory implements Factory<FaceDetectionService> {
  private final Provider<Context> contextProvider;

  public FaceDetectionService_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FaceDetectionService get() {
    return newInstance(contextProvider.get());
  }

  public static FaceDetectionService_Factory create(Provider<Context> contextProvider) {
    return new FaceDetectionService_Factory(contextProvider);
  }

  public static FaceDetectionService newInstance(Context context) {
    return new FaceDetectionService(context);
  }
}

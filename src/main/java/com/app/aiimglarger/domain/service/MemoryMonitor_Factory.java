/*
 * Constructs MemoryMonitor objects for Dagger. Its single dependency, a Context, is fetched from
 * the provider at every get() call and passed to newInstance, so this factory itself keeps no
 * MemoryMonitor between calls.
 */
package com.app.aiimglarger.domain.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MemoryMonitor_Factory implements Factory<MemoryMonitor> {
  private final Provider<Context> contextProvider;

  public MemoryMonitor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MemoryMonitor get() {
    return newInstance(contextProvider.get());
  }

  public static MemoryMonitor_Factory create(Provider<Context> contextProvider) {
    return new MemoryMonitor_Factory(contextProvider);
  }

  public static MemoryMonitor newInstance(Context context) {
    return new MemoryMonitor(context);
  }
}

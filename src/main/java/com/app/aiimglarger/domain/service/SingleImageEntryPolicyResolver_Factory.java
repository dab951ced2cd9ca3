/*
 * Supplies SingleImageEntryPolicyResolver objects, each built from a Context fetched at get() time
 * through the stored provider and passed to newInstance, which runs the constructor.
 */
package com.app.aiimglarger.domain.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SingleImageEntryPolicyResolver_Factory implements Factory<SingleImageEntryPolicyResolver> {
  private final Provider<Context> contextProvider;

  public SingleImageEntryPolicyResolver_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SingleImageEntryPolicyResolver get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only wraps the provider; the Context is not requested until get() runs.
   */
  public static SingleImageEntryPolicyResolver_Factory create(
      Provider<Context> contextProvider) {
    return new SingleImageEntryPolicyResolver_Factory(contextProvider);
  }

  public static SingleImageEntryPolicyResolver newInstance(Context context) {
    return new SingleImageEntryPolicyResolver(context);
  }
}

/*
 * Supplies SettingsViewModel to Dagger by holding one ReviewAccessManager provider and resolving
 * it on every get(), so each request yields a new view model built through newInstance.
 */
package com.app.aiimglarger.presentation.settings;

import com.app.aiimglarger.data.billing.ReviewAccessManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<ReviewAccessManager> reviewAccessManagerProvider;

  public SettingsViewModel_Factory(Provider<ReviewAccessManager> reviewAccessManagerProvider) {
    this.reviewAccessManagerProvider = reviewAccessManagerProvider;
  }

  /**
   * The provider is queried on each call rather than cached here, so whether the manager is shared
   * depends on how that provider is bound.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(reviewAccessManagerProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<ReviewAccessManager> reviewAccessManagerProvider) {
    return new SettingsViewModel_Factory(reviewAccessManagerProvider);
  }

  public static SettingsViewModel newInstance(ReviewAccessManager reviewAccessManager) {
    return new SettingsViewModel(reviewAccessManager);
  }
}

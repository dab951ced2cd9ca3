/*
 * Builds MainViewModel from five dependencies: preferences, purchase, credits, ads and the
 * single-image entry policy resolver. The constructor and create only store one provider for each,
 * get() resolves all five and passes them to newInstance, and newInstance calls the MainViewModel
 * constructor with them in that same order.
 */
package com.app.aiimglarger.presentation;

import com.app.aiimglarger.data.ads.AdManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.local.PreferencesManager;
import com.app.aiimglarger.domain.service.SingleImageEntryPolicyResolver;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<AdManager> adManagerProvider;

  private final Provider<SingleImageEntryPolicyResolver> singleImageEntryPolicyResolverProvider;

  public MainViewModel_Factory(Provider<PreferencesManager> preferencesManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider, Provider<AdManager> adManagerProvider,
      Provider<SingleImageEntryPolicyResolver> singleImageEntryPolicyResolverProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.adManagerProvider = adManagerProvider;
    this.singleImageEntryPolicyResolverProvider = singleImageEntryPolicyResolverProvider;
  }

  @Override
  public MainViewModel get() {
    // All five providers are asked on every call, in constructor order, so each new MainViewModel
    // gets whatever instances those providers return at that moment; whether any of them are
    // shared between view models depends on the providers, not on this factory.
    return newInstance(preferencesManagerProvider.get(), purchaseManagerProvider.get(), creditsManagerProvider.get(), adManagerProvider.get(), singleImageEntryPolicyResolverProvider.get());
  }

  /**
   * Just stores the providers; no dependency is fetched until get() runs.
   */
  public static MainViewModel_Factory create(Provider<PreferencesManager> preferencesManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider, Provider<AdManager> adManagerProvider,
      Provider<SingleImageEntryPolicyResolver> singleImageEntryPolicyResolverProvider) {
    return new MainViewModel_Factory(preferencesManagerProvider, purchaseManagerProvider, creditsManagerProvider, adManagerProvider, singleImageEntryPolicyResolverProvider);
  }

  /**
   * Skips the providers entirely, so a caller holding ready-made dependencies can build a view
   * model directly with them.
   */
  public static MainViewModel newInstance(PreferencesManager preferencesManager,
      PurchaseManager purchaseManager, CreditsManager creditsManager, AdManager adManager,
      SingleImageEntryPolicyResolver singleImageEntryPolicyResolver) {
    return new MainViewModel(preferencesManager, purchaseManager, creditsManager, adManager, singleImageEntryPolicyResolver);
  }
}

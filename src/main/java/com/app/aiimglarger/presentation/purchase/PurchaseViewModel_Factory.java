/*
 * Builds PurchaseViewModel instances for Dagger's dependency graph. The four providers are held
 * from construction, and each get() call resolves them and passes the results to newInstance,
 * which calls the constructor directly. create wraps providers in a factory, while newInstance
 * takes values that are already resolved.
 */
package com.app.aiimglarger.presentation.purchase;

import android.content.Context;

import com.app.aiimglarger.data.billing.BillingManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PurchaseViewModel_Factory implements Factory<PurchaseViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<BillingManager> billingManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  public PurchaseViewModel_Factory(Provider<Context> contextProvider,
      Provider<BillingManager> billingManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider) {
    this.contextProvider = contextProvider;
    this.billingManagerProvider = billingManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.creditsManagerProvider = creditsManagerProvider;
  }

  /**
   * Calls each provider's get once per invocation, in the order context, billing, purchase,
   * credits, and every call returns a newly constructed view model.
   */
  @Override
  public PurchaseViewModel get() {
    return newInstance(contextProvider.get(), billingManagerProvider.get(), purchaseManagerProvider.get(), creditsManagerProvider.get());
  }

  public static PurchaseViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BillingManager> billingManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<CreditsManager> creditsManagerProvider) {
    return new PurchaseViewModel_Factory(contextProvider, billingManagerProvider, purchaseManagerProvider, creditsManagerProvider);
  }

  /**
   * Skips the providers entirely, so a caller that already holds the four dependencies can build a
   * view model without a factory.
   */
  public static PurchaseViewModel newInstance(Context context, BillingManager billingManager,
      PurchaseManager purchaseManager, CreditsManager creditsManager) {
    return new PurchaseViewModel(context, billingManager, purchaseManager, creditsManager);
  }
}

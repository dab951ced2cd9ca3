/*
 * Builds an EnlargeViewModel from nine dependencies, covering context, image saving, history,
 * entry policy, two network services, credits, purchases and ads. The factory stores one Provider
 * per dependency and resolves them only when get is called, then passes the results to
 * newInstance, which calls the view model constructor. Callers either construct it directly or
 * through the static create, then call get once per view model they need.
 */
package com.app.aiimglarger.presentation.enlarge;

import android.content.Context;

import com.app.aiimglarger.data.ads.AdManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.network.OnlineUpscaleService;
import com.app.aiimglarger.data.network.PhotoAIService;
import com.app.aiimglarger.data.repository.HistoryRepository;
import com.app.aiimglarger.domain.service.SingleImageEntryPolicyResolver;
import com.app.aiimglarger.util.ImageSaveHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Adding or removing a view model dependency means changing the matching field, both
 * constructor-style signatures, the get call and newInstance together, keeping one shared argument
 * order.
 */
public final class EnlargeViewModel_Factory implements Factory<EnlargeViewModel> {
  /**
   * Providers are kept instead of instances so that nothing is resolved until get runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ImageSaveHelper> imageSaveHelperProvider;

  private final Provider<HistoryRepository> historyRepositoryProvider;

  private final Provider<SingleImageEntryPolicyResolver> singleImageEntryPolicyResolverProvider;

  private final Provider<OnlineUpscaleService> onlineUpscaleServiceProvider;

  private final Provider<PhotoAIService> photoAIServiceProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<AdManager> adManagerProvider;

  /**
   * Only stores the providers; no provider's get is called here, so building the factory
   * constructs none of the dependencies.
   */
  public EnlargeViewModel_Factory(Provider<Context> contextProvider,
      Provider<ImageSaveHelper> imageSaveHelperProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<SingleImageEntryPolicyResolver> singleImageEntryPolicyResolverProvider,
      Provider<OnlineUpscaleService> onlineUpscaleServiceProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider,
      Provider<AdManager> adManagerProvider) {
    this.contextProvider = contextProvider;
    this.imageSaveHelperProvider = imageSaveHelperProvider;
    this.historyRepositoryProvider = historyRepositoryProvider;
    this.singleImageEntryPolicyResolverProvider = singleImageEntryPolicyResolverProvider;
    this.onlineUpscaleServiceProvider = onlineUpscaleServiceProvider;
    this.photoAIServiceProvider = photoAIServiceProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.adManagerProvider = adManagerProvider;
  }

  /**
   * Each call resolves all nine providers afresh and returns a new EnlargeViewModel; whether the
   * resolved dependencies are new or shared objects is decided by the providers, not by this
   * class.
   */
  @Override
  public EnlargeViewModel get() {
    // Arguments follow the order of newInstance's parameters, which in turn match the
    // EnlargeViewModel constructor; because every parameter type differs, a misordered argument
    // fails to compile rather than silently swapping dependencies.
    return newInstance(contextProvider.get(), imageSaveHelperProvider.get(), historyRepositoryProvider.get(), singleImageEntryPolicyResolverProvider.get(), onlineUpscaleServiceProvider.get(), photoAIServiceProvider.get(), creditsManagerProvider.get(), purchaseManagerProvider.get(), adManagerProvider.get());
  }

  /**
   * Static equivalent of the constructor, taking the same providers in the same order.
   */
  public static EnlargeViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ImageSaveHelper> imageSaveHelperProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<SingleImageEntryPolicyResolver> singleImageEntryPolicyResolverProvider,
      Provider<OnlineUpscaleService> onlineUpscaleServiceProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    return new EnlargeViewModel_Factory(contextProvider, imageSaveHelperProvider, historyRepositoryProvider, singleImageEntryPolicyResolverProvider, onlineUpscaleServiceProvider, photoAIServiceProvider, creditsManagerProvider, purchaseManagerProvider, adManagerProvider);
  }

  /**
   * Lets a caller that already holds resolved instances build the view model without going through
   * providers.
   */
  public static EnlargeViewModel newInstance(Context context, ImageSaveHelper imageSaveHelper,
      HistoryRepository historyRepository,
      SingleImageEntryPolicyResolver singleImageEntryPolicyResolver,
      OnlineUpscaleService onlineUpscaleService, PhotoAIService photoAIService,
      CreditsManager creditsManager, PurchaseManager purchaseManager, AdManager adManager) {
    return new EnlargeViewModel(context, imageSaveHelper, historyRepository, singleImageEntryPolicyResolver, onlineUpscaleService, photoAIService, creditsManager, purchaseManager, adManager);
  }
}

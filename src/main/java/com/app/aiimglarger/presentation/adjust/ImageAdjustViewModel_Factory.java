/*
 * Builds ImageAdjustViewModel instances from eleven dependencies, each held as a Provider and
 * resolved only when get() runs. create() wraps a set of providers in a new factory. get() pulls
 * one value from every provider and hands them to newInstance(), which calls the ViewModel
 * constructor directly. The only state is the final provider fields, set once in the constructor.
 */
package com.app.aiimglarger.presentation.adjust;

import android.content.Context;

import com.app.aiimglarger.data.ads.AdManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.network.PhotoAIService;
import com.app.aiimglarger.data.repository.HistoryRepository;
import com.app.aiimglarger.domain.processor.ImageAdjustProcessor;
import com.app.aiimglarger.domain.service.FilterPresetManager;
import com.app.aiimglarger.domain.service.LUTManager;
import com.app.aiimglarger.domain.service.MemoryMonitor;
import com.app.aiimglarger.util.ImageUtilsHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageAdjustViewModel_Factory implements Factory<ImageAdjustViewModel> {
  /**
   * Providers are stored rather than resolved values, so nothing is created or looked up until
   * get() is called, and every get() asks each provider again.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ImageAdjustProcessor> adjustProcessorProvider;

  private final Provider<ImageUtilsHelper> imageUtilsProvider;

  private final Provider<PhotoAIService> photoAIServiceProvider;

  private final Provider<HistoryRepository> historyRepositoryProvider;

  private final Provider<MemoryMonitor> memoryMonitorProvider;

  private final Provider<FilterPresetManager> filterPresetManagerProvider;

  private final Provider<LUTManager> lutManagerProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<AdManager> adManagerProvider;

  /**
   * Only assigns the providers and invokes none of them, so building the factory never touches the
   * dependencies themselves.
   */
  public ImageAdjustViewModel_Factory(Provider<Context> contextProvider,
      Provider<ImageAdjustProcessor> adjustProcessorProvider,
      Provider<ImageUtilsHelper> imageUtilsProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<MemoryMonitor> memoryMonitorProvider,
      Provider<FilterPresetManager> filterPresetManagerProvider,
      Provider<LUTManager> lutManagerProvider, Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    this.contextProvider = contextProvider;
    this.adjustProcessorProvider = adjustProcessorProvider;
    this.imageUtilsProvider = imageUtilsProvider;
    this.photoAIServiceProvider = photoAIServiceProvider;
    this.historyRepositoryProvider = historyRepositoryProvider;
    this.memoryMonitorProvider = memoryMonitorProvider;
    this.filterPresetManagerProvider = filterPresetManagerProvider;
    this.lutManagerProvider = lutManagerProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.adManagerProvider = adManagerProvider;
  }

  /**
   * Each call resolves all eleven providers in constructor parameter order and returns a new
   * ViewModel. Whether two ViewModels share an instance such as the CreditsManager depends on how
   * that Provider was bound, not on this factory. If any provider throws, the exception propagates
   * and no ViewModel is built.
   */
  @Override
  public ImageAdjustViewModel get() {
    return newInstance(contextProvider.get(), adjustProcessorProvider.get(), imageUtilsProvider.get(), photoAIServiceProvider.get(), historyRepositoryProvider.get(), memoryMonitorProvider.get(), filterPresetManagerProvider.get(), lutManagerProvider.get(), creditsManagerProvider.get(), purchaseManagerProvider.get(), adManagerProvider.get());
  }

  /**
   * Does the same as the constructor and returns a new factory on every call, with no caching of
   * earlier factories.
   */
  public static ImageAdjustViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ImageAdjustProcessor> adjustProcessorProvider,
      Provider<ImageUtilsHelper> imageUtilsProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<MemoryMonitor> memoryMonitorProvider,
      Provider<FilterPresetManager> filterPresetManagerProvider,
      Provider<LUTManager> lutManagerProvider, Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    return new ImageAdjustViewModel_Factory(contextProvider, adjustProcessorProvider, imageUtilsProvider, photoAIServiceProvider, historyRepositoryProvider, memoryMonitorProvider, filterPresetManagerProvider, lutManagerProvider, creditsManagerProvider, purchaseManagerProvider, adManagerProvider);
  }

  /**
   * Takes already-resolved values, so a caller can build the ViewModel without any Provider. Each
   * argument is passed straight through to the matching ViewModel constructor parameter in the
   * same order.
   */
  public static ImageAdjustViewModel newInstance(Context context,
      ImageAdjustProcessor adjustProcessor, ImageUtilsHelper imageUtils,
      PhotoAIService photoAIService, HistoryRepository historyRepository,
      MemoryMonitor memoryMonitor, FilterPresetManager filterPresetManager, LUTManager lutManager,
      CreditsManager creditsManager, PurchaseManager purchaseManager, AdManager adManager) {
    return new ImageAdjustViewModel(context, adjustProcessor, imageUtils, photoAIService, historyRepository, memoryMonitor, filterPresetManager, lutManager, creditsManager, purchaseManager, adManager);
  }
}

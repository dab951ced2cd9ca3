/*
 * Builds BeautyViewModel instances from ten dependencies, among them a face detection service and
 * a beauty processor, each held as a Provider. create() wraps the providers in a new factory.
 * get() resolves every provider once per call and forwards the values to newInstance(), which
 * calls the ViewModel constructor directly. The only state is the final provider fields, set once
 * in the constructor.
 */
package com.app.aiimglarger.presentation.beauty;

import android.content.Context;

import com.app.aiimglarger.data.ads.AdManager;
import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.network.PhotoAIService;
import com.app.aiimglarger.data.repository.HistoryRepository;
import com.app.aiimglarger.domain.processor.BeautyProcessorNew;
import com.app.aiimglarger.domain.service.FaceDetectionService;
import com.app.aiimglarger.domain.service.MemoryMonitor;
import com.app.aiimglarger.util.ImageUtilsHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BeautyViewModel_Factory implements Factory<BeautyViewModel> {
  /**
   * Each field keeps a Provider, not a value, so the dependency is looked up again on every get()
   * rather than once when the factory is built.
   */
  private final Provider<Context> contextProvider;

  private final Provider<BeautyProcessorNew> beautyProcessorProvider;

  private final Provider<FaceDetectionService> faceDetectionServiceProvider;

  private final Provider<ImageUtilsHelper> imageUtilsProvider;

  private final Provider<PhotoAIService> photoAIServiceProvider;

  private final Provider<HistoryRepository> historyRepositoryProvider;

  private final Provider<MemoryMonitor> memoryMonitorProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<AdManager> adManagerProvider;

  /**
   * Only stores the ten providers; none is invoked here, so a factory can exist before any of its
   * dependencies can be created.
   */
  public BeautyViewModel_Factory(Provider<Context> contextProvider,
      Provider<BeautyProcessorNew> beautyProcessorProvider,
      Provider<FaceDetectionService> faceDetectionServiceProvider,
      Provider<ImageUtilsHelper> imageUtilsProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<MemoryMonitor> memoryMonitorProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    this.contextProvider = contextProvider;
    this.beautyProcessorProvider = beautyProcessorProvider;
    this.faceDetectionServiceProvider = faceDetectionServiceProvider;
    this.imageUtilsProvider = imageUtilsProvider;
    this.photoAIServiceProvider = photoAIServiceProvider;
    this.historyRepositoryProvider = historyRepositoryProvider;
    this.memoryMonitorProvider = memoryMonitorProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.adManagerProvider = adManagerProvider;
  }

  /**
   * Each call returns a new BeautyViewModel, resolving the ten providers in the same order as the
   * constructor parameters. Whether successive ViewModels share a FaceDetectionService or other
   * dependency is decided by the Provider bindings. An exception from any provider propagates and
   * leaves no ViewModel.
   */
  @Override
  public BeautyViewModel get() {
    return newInstance(contextProvider.get(), beautyProcessorProvider.get(), faceDetectionServiceProvider.get(), imageUtilsProvider.get(), photoAIServiceProvider.get(), historyRepositoryProvider.get(), memoryMonitorProvider.get(), creditsManagerProvider.get(), purchaseManagerProvider.get(), adManagerProvider.get());
  }

  /**
   * Does the same as the constructor; every call yields a separate factory with no cached state.
   */
  public static BeautyViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BeautyProcessorNew> beautyProcessorProvider,
      Provider<FaceDetectionService> faceDetectionServiceProvider,
      Provider<ImageUtilsHelper> imageUtilsProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<MemoryMonitor> memoryMonitorProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<AdManager> adManagerProvider) {
    return new BeautyViewModel_Factory(contextProvider, beautyProcessorProvider, faceDetectionServiceProvider, imageUtilsProvider, photoAIServiceProvider, historyRepositoryProvider, memoryMonitorProvider, creditsManagerProvider, purchaseManagerProvider, adManagerProvider);
  }

  /**
   * Accepts already-resolved dependencies, so callers can construct the ViewModel without
   * providers. Arguments are forwarded one to one, in order, to the BeautyViewModel constructor.
   */
  public static BeautyViewModel newInstance(Context context, BeautyProcessorNew beautyProcessor,
      FaceDetectionService faceDetectionService, ImageUtilsHelper imageUtils,
      PhotoAIService photoAIService, HistoryRepository historyRepository,
      MemoryMonitor memoryMonitor, CreditsManager creditsManager, PurchaseManager purchaseManager,
      AdManager adManager) {
    return new BeautyViewModel(context, beautyProcessor, faceDetectionService, imageUtils, photoAIService, historyRepository, memoryMonitor, creditsManager, purchaseManager, adManager);
  }
}

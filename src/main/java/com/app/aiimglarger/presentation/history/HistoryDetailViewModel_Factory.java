/*
 * Builds a HistoryDetailViewModel from a SavedStateHandle, the history repository, two network
 * services, credits, purchases and a Context. Providers are stored at construction and resolved
 * only in get, which hands the results to newInstance and so to the view model constructor. The
 * static create and newInstance mirror the constructor and get for callers holding providers or
 * finished instances.
 */
package com.app.aiimglarger.presentation.history;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.app.aiimglarger.data.billing.CreditsManager;
import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.data.network.OnlineUpscaleService;
import com.app.aiimglarger.data.network.PhotoAIService;
import com.app.aiimglarger.data.repository.HistoryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Its dependency order differs from EnlargeViewModel_Factory, with SavedStateHandle first and
 * Context last, so the two factories' argument lists cannot be copied between each other.
 */
public final class HistoryDetailViewModel_Factory implements Factory<HistoryDetailViewModel> {
  /**
   * The SavedStateHandle is resolved through a provider like the other dependencies, so each get
   * receives whatever handle that provider returns at that moment.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<HistoryRepository> historyRepositoryProvider;

  private final Provider<OnlineUpscaleService> onlineUpscaleServiceProvider;

  private final Provider<PhotoAIService> photoAIServiceProvider;

  private final Provider<CreditsManager> creditsManagerProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  private final Provider<Context> contextProvider;

  /**
   * Stores the seven providers without resolving any of them.
   */
  public HistoryDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<OnlineUpscaleService> onlineUpscaleServiceProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.historyRepositoryProvider = historyRepositoryProvider;
    this.onlineUpscaleServiceProvider = onlineUpscaleServiceProvider;
    this.photoAIServiceProvider = photoAIServiceProvider;
    this.creditsManagerProvider = creditsManagerProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Resolves every provider on each call, so each call yields a separate HistoryDetailViewModel.
   */
  @Override
  public HistoryDetailViewModel get() {
    // Argument order must match newInstance, which matches the view model constructor; the
    // parameter types are all distinct, so a wrong order is a compile error.
    return newInstance(savedStateHandleProvider.get(), historyRepositoryProvider.get(), onlineUpscaleServiceProvider.get(), photoAIServiceProvider.get(), creditsManagerProvider.get(), purchaseManagerProvider.get(), contextProvider.get());
  }

  /**
   * Static counterpart of the constructor with identical parameters and order.
   */
  public static HistoryDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<HistoryRepository> historyRepositoryProvider,
      Provider<OnlineUpscaleService> onlineUpscaleServiceProvider,
      Provider<PhotoAIService> photoAIServiceProvider,
      Provider<CreditsManager> creditsManagerProvider,
      Provider<PurchaseManager> purchaseManagerProvider, Provider<Context> contextProvider) {
    return new HistoryDetailViewModel_Factory(savedStateHandleProvider, historyRepositoryProvider, onlineUpscaleServiceProvider, photoAIServiceProvider, creditsManagerProvider, purchaseManagerProvider, contextProvider);
  }

  /**
   * Direct construction path for callers that already have the seven resolved instances.
   */
  public static HistoryDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      HistoryRepository historyRepository, OnlineUpscaleService onlineUpscaleService,
      PhotoAIService photoAIService, CreditsManager creditsManager,
      PurchaseManager purchaseManager, Context context) {
    return new HistoryDetailViewModel(savedStateHandle, historyRepository, onlineUpscaleService, photoAIService, creditsManager, purchaseManager, context);
  }
}

/*
 * Creates BatchUpscaleViewModel from a Context, an ImageSaveHelper and a PurchaseManager, each
 * held as a Provider and resolved only when get() is called. get() pulls the three values and
 * passes them through newInstance(), which calls the ViewModel constructor directly.
 */
package com.app.aiimglarger.presentation.batch;

import android.content.Context;

import com.app.aiimglarger.data.billing.PurchaseManager;
import com.app.aiimglarger.util.ImageSaveHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BatchUpscaleViewModel_Factory implements Factory<BatchUpscaleViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ImageSaveHelper> imageSaveHelperProvider;

  private final Provider<PurchaseManager> purchaseManagerProvider;

  public BatchUpscaleViewModel_Factory(Provider<Context> contextProvider,
      Provider<ImageSaveHelper> imageSaveHelperProvider,
      Provider<PurchaseManager> purchaseManagerProvider) {
    this.contextProvider = contextProvider;
    this.imageSaveHelperProvider = imageSaveHelperProvider;
    this.purchaseManagerProvider = purchaseManagerProvider;
  }

  /**
   * Builds a new BatchUpscaleViewModel on every call, querying the three providers in constructor
   * order. A provider that throws stops construction.
   */
  @Override
  public BatchUpscaleViewModel get() {
    return newInstance(contextProvider.get(), imageSaveHelperProvider.get(), purchaseManagerProvider.get());
  }

  public static BatchUpscaleViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ImageSaveHelper> imageSaveHelperProvider,
      Provider<PurchaseManager> purchaseManagerProvider) {
    return new BatchUpscaleViewModel_Factory(contextProvider, imageSaveHelperProvider, purchaseManagerProvider);
  }

  /**
   * Lets a caller that already holds the three values build the ViewModel without going through
   * providers.
   */
  public static BatchUpscaleViewModel newInstance(Context context,
      ImageSaveHelper imageSaveHelper, PurchaseManager purchaseManager) {
    return new BatchUpscaleViewModel(context, imageSaveHelper, purchaseManager);
  }
}

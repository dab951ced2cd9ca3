package com.app.aiimglarger.di;

import android.content.Context;

import com.app.aiimglarger.data.network.PhotoAIRemoteClient;
import com.app.aiimglarger.data.network.PhotoAIService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the photo service from a context and remote client each time get() is called; any scoping
 * is applied outside this factory.
 */
public final class NetworkModule_ProvidePhotoAIServiceFactory implements Factory<PhotoAIService> {
  private final Provider<Context> contextProvider;

  private final Provider<PhotoAIRemoteClient> photoAIRemoteClientProvider;

  public NetworkModule_ProvidePhotoAIServiceFactory(Provider<Context> contextProvider,
      Provider<PhotoAIRemoteClient> photoAIRemoteClientProvider) {
    this.contextProvider = contextProvider;
    this.photoAIRemoteClientProvider = photoAIRemoteClientProvider;
  }

  @Override
  public PhotoAIService get() {
    // Both providers are resolved on every call, so a fresh context and client lookup happen per
    // service request.
    return providePhotoAIService(contextProvider.get(), photoAIRemoteClientProvider.get());
  }

  public static NetworkModule_ProvidePhotoAIServiceFactory create(
      Provider<Context> contextProvider,
      Provider<PhotoAIRemoteClient> photoAIRemoteClientProvider) {
    return new NetworkModule_ProvidePhotoAIServiceFactory(contextProvider, photoAIRemoteClientProvider);
  }

  public static PhotoAIService providePhotoAIService(Context context,
      PhotoAIRemoteClient photoAIRemoteClient) {
    // A null from the module method fails fast here instead of reaching injected callers.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePhotoAIService(context, photoAIRemoteClient));
  }
}

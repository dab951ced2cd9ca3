package com.app.aiimglarger.di;

import com.app.aiimglarger.data.network.PhotoAIRequestCipher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Stateless factory with no dependencies, so a single shared instance serves every request for the
 * cipher.
 */
public final class NetworkModule_ProvidePhotoAIRequestCipherFactory implements Factory<PhotoAIRequestCipher> {
  @Override
  public PhotoAIRequestCipher get() {
    return providePhotoAIRequestCipher();
  }

  public static NetworkModule_ProvidePhotoAIRequestCipherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhotoAIRequestCipher providePhotoAIRequestCipher() {
    // The module method must not return null; Dagger's check throws here if it does, rather than
    // passing null to consumers.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePhotoAIRequestCipher());
  }

  /**
   * Holder class defers creating the shared instance until create() is first called.
   */
  private static final class InstanceHolder {
    private static final NetworkModule_ProvidePhotoAIRequestCipherFactory INSTANCE = new NetworkModule_ProvidePhotoAIRequestCipherFactory();
  }
}

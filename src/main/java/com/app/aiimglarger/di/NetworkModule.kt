/*
 * Hilt module that provides one app-wide instance each of the photo request cipher and
 * PhotoAIService.
 */
package com.app.aiimglarger.di

import android.content.Context
import com.app.aiimglarger.data.network.LegacyPhotoAesGcmCipher
import com.app.aiimglarger.data.network.PhotoAIRemoteClient
import com.app.aiimglarger.data.network.PhotoAIRequestCipher
import com.app.aiimglarger.data.network.PhotoAIService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Any injection of PhotoAIRequestCipher receives LegacyPhotoAesGcmCipher.
     */
    @Provides
    @Singleton
    fun providePhotoAIRequestCipher(): PhotoAIRequestCipher = LegacyPhotoAesGcmCipher()

    /**
     * Builds the service from the application context and the bound PhotoAIRemoteClient, which
     * RemoteClientModule binds to LegacyPhotoAIRemoteClient.
     */
    @Provides
    @Singleton
    fun providePhotoAIService(
        @ApplicationContext context: Context,
        photoAIRemoteClient: PhotoAIRemoteClient
    ): PhotoAIService = PhotoAIService(context, photoAIRemoteClient)
}

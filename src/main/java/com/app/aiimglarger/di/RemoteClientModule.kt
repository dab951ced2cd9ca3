/*
 * Binds the two remote client interfaces to their implementations for the whole app.
 */
package com.app.aiimglarger.di

import com.app.aiimglarger.data.network.LegacyPhotoAIRemoteClient
import com.app.aiimglarger.data.network.OnlineUpscaleRemoteClient
import com.app.aiimglarger.data.network.PhotoAIRemoteClient
import com.app.aiimglarger.data.network.RealPlksrU2RemoteClient
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class RemoteClientModule {

    /**
     * Requests for PhotoAIRemoteClient receive LegacyPhotoAIRemoteClient.
     */
    @Binds
    abstract fun bindPhotoAIRemoteClient(client: LegacyPhotoAIRemoteClient): PhotoAIRemoteClient

    /**
     * Requests for OnlineUpscaleRemoteClient receive RealPlksrU2RemoteClient.
     */
    @Binds
    abstract fun bindOnlineUpscaleRemoteClient(client: RealPlksrU2RemoteClient): OnlineUpscaleRemoteClient
}

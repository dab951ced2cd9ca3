/*
 * Gives Hilt one application-wide instance each of the billing, purchase, credits, ad and startup
 * managers. Each one is built from the application context or from the other singletons here.
 */
package com.app.aiimglarger.di

import android.content.Context
import com.app.aiimglarger.data.ads.AdManager
import com.app.aiimglarger.data.billing.AppInitializer
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.billing.ReviewAccessManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object BillingModule {
    
    @Provides
    @Singleton
    fun provideBillingManager(@ApplicationContext context: Context): BillingManager {
        return BillingManager(context)
    }

    /**
     * ReviewAccessManager has no provider in this module, so Hilt must resolve it from another
     * binding in the graph.
     */
    @Provides
    @Singleton
    fun providePurchaseManager(
        @ApplicationContext context: Context,
        billingManager: BillingManager,
        reviewAccessManager: ReviewAccessManager
    ): PurchaseManager {
        return PurchaseManager(context, billingManager, reviewAccessManager)
    }

    @Provides
    @Singleton
    fun provideCreditsManager(@ApplicationContext context: Context): CreditsManager {
        return CreditsManager(context)
    }

    /**
     * AdManager receives the same CreditsManager singleton that AppInitializer gets, so both work
     * on one credits instance.
     */
    @Provides
    @Singleton
    fun provideAdManager(
        @ApplicationContext context: Context,
        creditsManager: CreditsManager
    ): AdManager {
        return AdManager(context, creditsManager)
    }
    
    @Provides
    @Singleton
    fun provideAppInitializer(
        billingManager: BillingManager,
        purchaseManager: PurchaseManager,
        creditsManager: CreditsManager
    ): AppInitializer {
        return AppInitializer(billingManager, purchaseManager, creditsManager)
    }
}

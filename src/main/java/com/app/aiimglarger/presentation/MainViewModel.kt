/*
 * Holds the main screen's UI state: the chosen tab, the chosen photo AI type, and a single-image
 * entry policy resolved once at construction. It turns the pro, purchase, credits and rewarded-ad
 * flows from the injected managers into StateFlows shared in viewModelScope. These collect
 * upstream only while subscribed, keep running five seconds after the last subscriber leaves, and
 * read false or zero until the first value arrives. Ad loading and showing go straight to the ad
 * manager, and the tab and type setters just replace the held value.
 */
package com.app.aiimglarger.presentation

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.data.ads.AdManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.local.PreferencesManager
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.domain.service.SingleImageEntryPolicy
import com.app.aiimglarger.domain.service.SingleImageEntryPolicyResolver
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Main ViewModel for managing selected tab and photo AI type state
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    private val preferencesManager: PreferencesManager,
    private val purchaseManager: PurchaseManager,
    private val creditsManager: CreditsManager,
    private val adManager: AdManager,
    singleImageEntryPolicyResolver: SingleImageEntryPolicyResolver
) : ViewModel() {

    /**
     * Every new view model starts on HOME.
     */
    private val _selectedTab = MutableStateFlow(SelectedTab.HOME)
    val selectedTab: StateFlow<SelectedTab> = _selectedTab.asStateFlow()

    /**
     * Null means no type is chosen; clearSelection sets it back to null.
     */
    private val _selectedPhotoAIType = MutableStateFlow<PhotoAIType?>(null)
    val selectedPhotoAIType: StateFlow<PhotoAIType?> = _selectedPhotoAIType.asStateFlow()

    /**
     * resolve() runs once when the view model is built, and nothing here writes this flow again,
     * so the policy stays fixed for the view model's life.
     */
    private val _singleImageEntryPolicy = MutableStateFlow(singleImageEntryPolicyResolver.resolve())
    val singleImageEntryPolicy: StateFlow<SingleImageEntryPolicy> = _singleImageEntryPolicy.asStateFlow()

    /**
     * Observe PRO status
     */
    val hasPro: StateFlow<Boolean> = preferencesManager.hasPro
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Observe one-time purchase status
     */
    val hasPurchase: StateFlow<Boolean> = purchaseManager.hasPurchase
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Observe credits
     */
    val credits: StateFlow<Int> = creditsManager.credits
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Observe rewarded ad availability
     */
    val isAdAvailable: StateFlow<Boolean> = adManager.isAdAvailable
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Like availability, this reads false until the ad manager's flow first emits.
     */
    val isAdLoading: StateFlow<Boolean> = adManager.isAdLoading
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Preload rewarded ad
     */
    fun preloadRewardedAd() {
        adManager.loadRewardedAd()
    }

    /**
     * Show rewarded ad
     */
    fun showRewardedAd(activity: Activity) {
        // The activity is only passed through; this view model keeps no reference to it.
        adManager.showRewardedAd(activity)
    }

    fun selectTab(tab: SelectedTab) {
        _selectedTab.value = tab
    }

    fun selectPhotoAIType(type: PhotoAIType) {
        _selectedPhotoAIType.value = type
    }

    /**
     * The selected tab is left as it is.
     */
    fun clearSelection() {
        _selectedPhotoAIType.value = null
    }
}

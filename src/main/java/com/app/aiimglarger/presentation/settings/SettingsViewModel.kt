/*
 * Bridges the settings screen to ReviewAccessManager: it mirrors batch review access as state and
 * submits unlock codes. Each submission sets one of two outcome flags, which the UI reads and then
 * resets through clearUnlockEvents.
 */
package com.app.aiimglarger.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.data.billing.ReviewAccessManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val reviewAccessManager: ReviewAccessManager
) : ViewModel() {
    
    /**
     * Collected eagerly, so it holds false only until the manager's flow first emits.
     */
    val hasBatchReviewAccess = reviewAccessManager.hasBatchReviewAccess.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        false
    )

    private val _unlockSucceeded = MutableStateFlow(false)
    val unlockSucceeded: StateFlow<Boolean> = _unlockSucceeded.asStateFlow()

    private val _unlockFailed = MutableStateFlow(false)
    val unlockFailed: StateFlow<Boolean> = _unlockFailed.asStateFlow()
    
    fun unlockBatchReviewAccess(inputCode: String) {
        viewModelScope.launch {
            val success = reviewAccessManager.unlockBatchReviewAccess(inputCode)
            // Exactly one flag ends up true; a StateFlow ignores a repeat of its current value, so
            // clearing first lets a repeated outcome emit again.
            _unlockSucceeded.value = success
            _unlockFailed.value = !success
        }
    }

    fun clearUnlockEvents() {
        _unlockSucceeded.value = false
        _unlockFailed.value = false
    }
}

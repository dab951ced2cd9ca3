/*
 * Picks how single-image processing starts from three device checks in NCNNImageProcessor and
 * returns a SingleImageEntryPolicy. resolve runs the checks and takes the first case that matches.
 * Every case that steers toward online gets its prompt text from buildOnlinePrompt. Nothing is
 * cached, so each call repeats the checks and the string lookups.
 */
package com.app.aiimglarger.domain.service

import android.content.Context

import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.services.NCNNImageProcessor

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SingleImageEntryPolicyResolver @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The fallback case leaves out the tap fields, so its tap target defaults to OFFLINE and its
     * prompt to null.
     */
    fun resolve(): SingleImageEntryPolicy {
        // All three checks run before the when, so each one is evaluated even when an earlier one
        // already decides the result.
        val isVeryLowRamDevice = NCNNImageProcessor.isVeryLowRamDevice(context)
        val forceOnlineForSingleImage = NCNNImageProcessor.shouldForceSingleImageOnline(context)
        val defaultOnlineForRiskDevice = NCNNImageProcessor.shouldDefaultToOnlineModel()

        // Order matters: the first true check wins, so very-low-RAM outranks forced-online, which
        // outranks the risk-device online default.
        return when {
            // This case and the forced-online case build identical policies except for reason,
            // which is the only field that tells them apart.
            isVeryLowRamDevice -> SingleImageEntryPolicy(
                defaultModelType = ModelType.ONLINE,
                allowsOffline = false,
                reason = SingleImageEntryReason.VERY_LOW_RAM_DEVICE,
                offlineEntryBehavior = SingleImageOfflineEntryBehavior.REQUIRE_ONLINE,
                offlineTapTargetModelType = ModelType.ONLINE,
                offlineTapPrompt = buildOnlinePrompt(R.string.snack_single_offline_use_online)
            )

            forceOnlineForSingleImage -> SingleImageEntryPolicy(
                defaultModelType = ModelType.ONLINE,
                allowsOffline = false,
                reason = SingleImageEntryReason.OFFLINE_UNSUPPORTED_DEVICE,
                offlineEntryBehavior = SingleImageOfflineEntryBehavior.REQUIRE_ONLINE,
                offlineTapTargetModelType = ModelType.ONLINE,
                offlineTapPrompt = buildOnlinePrompt(R.string.snack_single_offline_use_online)
            )

            // Offline stays allowed here: the default is ONLINE, but tapping offline still targets
            // OFFLINE and shows a prompt with a different message.
            defaultOnlineForRiskDevice -> SingleImageEntryPolicy(
                defaultModelType = ModelType.ONLINE,
                allowsOffline = true,
                reason = SingleImageEntryReason.DEFAULT_ONLINE_RISK_DEVICE,
                offlineEntryBehavior = SingleImageOfflineEntryBehavior.SHOW_ONLINE_RECOMMENDATION,
                offlineTapTargetModelType = ModelType.OFFLINE,
                offlineTapPrompt = buildOnlinePrompt(R.string.snack_offline_switched_online)
            )

            else -> SingleImageEntryPolicy(
                defaultModelType = ModelType.OFFLINE,
                allowsOffline = true,
                reason = SingleImageEntryReason.OFFLINE_AVAILABLE,
                offlineEntryBehavior = SingleImageOfflineEntryBehavior.ENTER_OFFLINE_DIRECTLY
            )
        }
    }

    /**
     * All prompts share the same switch-online and cancel labels; only the message resource
     * differs between callers.
     */
    private fun buildOnlinePrompt(messageResId: Int): SingleImageOfflineEntryPrompt {
        val message = context.getString(messageResId)
        val primaryActionLabel = context.getString(R.string.dialog_btn_switch_online)
        val secondaryActionLabel = context.getString(R.string.dialog_btn_cancel)
        return SingleImageOfflineEntryPrompt(
            message = message,
            primaryActionLabel = primaryActionLabel,
            secondaryActionLabel = secondaryActionLabel
        )
    }
}

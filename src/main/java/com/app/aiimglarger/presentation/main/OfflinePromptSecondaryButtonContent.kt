/*
 * Button content for an offline entry prompt's secondary action. The label depends on the current
 * entry policy: a string resource when the offline behavior shows an online recommendation, and
 * the prompt's own secondary label otherwise. Because the policy is read from a State, the label
 * can change without building a new instance.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R
import com.app.aiimglarger.domain.service.SingleImageEntryPolicy
import com.app.aiimglarger.domain.service.SingleImageOfflineEntryBehavior
import com.app.aiimglarger.domain.service.SingleImageOfflineEntryPrompt

internal class OfflinePromptSecondaryButtonContent(
    private val prompt: SingleImageOfflineEntryPrompt,
    private val policyState: State<SingleImageEntryPolicy>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading policyState.value during composition subscribes this content to the state, so a
        // policy change recomposes it and can switch the label.
        val currentPolicy: SingleImageEntryPolicy = policyState.value
        // When an online recommendation is shown, this button continues offline
        val label: String = if (currentPolicy.offlineEntryBehavior == SingleImageOfflineEntryBehavior.SHOW_ONLINE_RECOMMENDATION) {
            stringResource(id = R.string.dialog_btn_continue_offline)
        } else {
            // Any other offline behavior keeps the prompt's own secondary label.
            prompt.secondaryActionLabel
        }
        // White at 90% opacity, so this label looks a little dimmer than a fully opaque one.
        Text(
            text = label,
            color = Color.White.copy(
                alpha = 0.9f
            )
        )
    }
}

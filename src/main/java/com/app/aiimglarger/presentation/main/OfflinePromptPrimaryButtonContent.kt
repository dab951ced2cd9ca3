/*
 * Button content for an offline entry prompt's primary action. It draws a single Text holding the
 * prompt's primaryActionLabel in PrimaryColor, taking the label straight from the prompt with no
 * resource lookup.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.app.aiimglarger.domain.service.SingleImageOfflineEntryPrompt
import com.app.aiimglarger.presentation.theme.PrimaryColor

internal class OfflinePromptPrimaryButtonContent(
    private val prompt: SingleImageOfflineEntryPrompt
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = prompt.primaryActionLabel,
            color = PrimaryColor
        )
    }
}

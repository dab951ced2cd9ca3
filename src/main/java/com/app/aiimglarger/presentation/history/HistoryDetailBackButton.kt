/*
 * Wraps onBack in an icon button whose content is a shared composable lambda, so it can be passed
 * wherever a composable slot is expected.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back button of the history detail screen.
 */
internal class HistoryDetailBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack, content = `ComposableSingletons$HistoryDetailScreenKt`.lambda_7)
    }
}

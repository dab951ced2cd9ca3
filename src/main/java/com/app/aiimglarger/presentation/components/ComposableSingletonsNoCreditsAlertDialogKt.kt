/*
 * Provides one reusable cancel label for the no-credits alert dialog's button row. It is a
 * composable instance under a fixed key whose content rowContent shapes for a RowScope slot, and
 * unchecked then retypes it.
 */
package com.app.aiimglarger.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.R

/**
 * Shared, non-capturing composable lambdas used by the no-credits alert dialog.
 */
internal object ComposableSingletonsNoCreditsAlertDialogKt {
    internal val lambda_1: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 507421074,
            tracked = false,
            block = rowContent(@Composable {
                // The colour scheme is read from MaterialTheme during composition, so the label
                // follows the active theme: onSurface at 60% alpha, 16 sp, medium weight.
                val label = stringResource(id = R.string.btn_cancel)
                val colorScheme = MaterialTheme.colorScheme
                Text(
                    text = label,
                    color = colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            })
        ).unchecked<(RowScope, Composer, Int) -> Unit>()
}

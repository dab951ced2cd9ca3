package com.app.aiimglarger.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R

/**
 * Shown when an action needs a credit and none is left: watch a rewarded ad for one credit,
 * upgrade to Pro, or cancel. The ad button waits for a loaded ad.
 */
@Composable
fun NoCreditsAlertDialog(
    isAdAvailable: Boolean,
    isAdLoading: Boolean,
    onWatchAd: () -> Unit,
    onUpgrade: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping outside, pressing back and the cancel button all call onDismiss. confirmButton is
    // empty because the actions are the buttons inside text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.dialog_title_no_credits_available)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.dialog_msg_no_credits_available))
                // The button is disabled until an ad is available, so onWatchAd is only called
                // once an ad is loaded.
                OutlinedButton(
                    onClick = onWatchAd,
                    enabled = isAdAvailable,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The spinner shows only while an ad is loading and none is ready. With
                    // neither loading nor available, the normal label shows but the button stays
                    // disabled.
                    if (isAdLoading && !isAdAvailable) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.btn_preparing_ad))
                    } else {
                        Text(stringResource(R.string.label_get_credit_for_free))
                    }
                }
                // Upgrade is always enabled, whatever the ad state.
                Button(onClick = onUpgrade, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.btn_upgrade_to_pro_version))
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = ComposableSingletonsNoCreditsAlertDialogKt.lambda_1.unchecked<@Composable RowScope.() -> Unit>()
            )
        }
    )
}

/**
 * A cast without Kotlin's function-arity check: a ComposableLambda implements every FunctionN
 * but that check counts it as a Function2, so a cast to a three-argument function type fails.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.unchecked(): T = this as T

/**
 * Row-slot block for a composableLambdaInstance entry. The instance calls its block as a
 * three-argument function, which a RowScope composable lambda is no longer once the compiler has
 * wrapped it in an instance of its own; this plain lambda passes the composer on to content.
 */
internal fun rowContent(content: Any): (RowScope, Composer, Int) -> Unit =
    { _, composer, changed -> content.unchecked<(Composer, Int) -> Unit>()(composer, changed) }

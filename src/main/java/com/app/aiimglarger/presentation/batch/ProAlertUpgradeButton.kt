/*
 * Supplies the Pro alert's upgrade action as a composable lambda object. A click first hides the
 * alert through the shared showProAlert state, then runs the purchase navigation callback.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.app.aiimglarger.R

/** Pro alert button that closes the alert and navigates to the purchase screen. */
internal class ProAlertUpgradeButton(private val onNavigateToPurchase: () -> Unit, private val showProAlert: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The lambda is keyed on onNavigateToPurchase only, so it is rebuilt when that callback
        // changes. showProAlert is captured from the constructor and is not a key.
        val onClick = remember(onNavigateToPurchase) {
            { showProAlert.value = false; onNavigateToPurchase() }
        }
        TextButton(
            onClick = onClick,
            content = { Text(stringResource(R.string.btn_upgrade)) }
        )
    }
}

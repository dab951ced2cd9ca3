/*
 * Draws the reset-all-changes dialog title as solid white text, using the same skip check as the
 * message object.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object ResetAllChangesTitle : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip recomposition when the inputs are unchanged
        if ((changed and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // composableLambda binds the Text block to the composer under its own key and invokes
            // it at once with 0, rather than forwarding changed.
            composableLambda(composer, 0x2f1a6c02, true, @Composable { Text(
                text = stringResource(R.string.dialog_title_reset_all_changes),
                color = Color.White
            ) }).invoke(composer, 0)
        }
    }
}

/*
 * Draws the btn_cancel string as a RowScope slot label in colour 0xFF0059FF, and skips the work
 * when the composer reports nothing changed.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object ResetCancelLabel : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Skip recomposition when the inputs are unchanged
        if ((changed and 0x51) == 16 && composer.skipping) {
            // Changed = 16 gives 16 and 0x51 = 16 and can skip, while changed = 17 gives 17 and
            // recomposes. The scope argument itself is never read.
            composer.skipToGroupEnd()
        } else {
            composableLambda(composer, 0x2f1a6c01, true, @Composable { Text(
                text = stringResource(R.string.btn_cancel),
                color = Color(0xFF0059FF)
            ) }).invoke(composer, 0)
        }
    }
}

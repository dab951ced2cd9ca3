/*
 * Draws a 16 dp RestartAlt icon tinted white at 60% opacity, labelled for accessibility with the
 * btn_reset string, and skips when the composer reports nothing changed.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R

internal object ResetCategoryIcon : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip recomposition when the inputs are unchanged
        if ((changed and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The content description comes from stringResource inside the block, so it follows
            // the current configuration's resources. Changed = 2 passes the 0xB check above, while
            // 10 gives 10 and 0xB = 10 and recomposes.
            composableLambda(composer, 0x2f1a6c04, true, @Composable { Icon(
                imageVector = Icons.Default.RestartAlt,
                contentDescription = stringResource(R.string.btn_reset),
                modifier = Modifier.size(16.dp),
                tint = Color.White.copy(alpha = 0.6f)
            ) }).invoke(composer, 0)
        }
    }
}

/*
 * Composes the inner content of a batch card's save button from one BatchImageItem's saving flags.
 * It emits a progress spinner or an icon, then a 4 dp gap, then a text label, in that order,
 * wherever it is invoked. Only the item's current flags decide which set of composables appears.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BatchImageItem
import com.app.aiimglarger.presentation.theme.SuccessGreen

/**
 * Displays the save-state content of the save button inside a batch image card footer.
 *
 * Three mutually exclusive states:
 * - [BatchImageItem.isSaving] true  → spinner + "Saving…" label (white 80 %)
 * - [BatchImageItem.isSaved]  true  → green checkmark + "Saved" label (white 50 %)
 * - Otherwise                       → download icon + "Save" label
 */
internal class BatchImageSaveButtonContent(private val item: BatchImageItem) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The branches are tested top to bottom. An item with both isSaving and isSaved true
        // therefore shows the spinner, and exactly one branch's composables are emitted per
        // recomposition.
        when {
            item.isSaving -> {
                // The spinner is 14 dp, against 16 dp for the icons in the other branches, so the
                // row's leading element changes size slightly between states.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.label_saving), color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
            }
            item.isSaved -> {
                // The cd_saved string is used both as the icon's content description and as the
                // visible label, so editing that resource changes both.
                Icon(Icons.Default.CheckCircle, stringResource(R.string.cd_saved), tint = SuccessGreen.copy(alpha = 0.8f), modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.cd_saved), color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
            }
            else -> {
                // In the idle state the label uses labelMedium with SemiBold weight instead of
                // labelSmall, so it reads heavier than the two status states.
                Icon(Icons.Default.Download, stringResource(R.string.btn_save), tint = Color(0xFFFFA43D), modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.btn_save), color = Color.White, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold))
            }
        }
    }
}

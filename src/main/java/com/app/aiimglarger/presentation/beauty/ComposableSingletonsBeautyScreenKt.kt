/*
 * Holds one shared instance of each fixed piece of beauty-screen UI, covering the top bar, its
 * confirmation dialogs and its slider, so callers pass the same object on every recomposition
 * instead of building new lambdas. Each entry wraps a content block in composableLambdaInstance
 * under its own integer key with tracked off, then casts the result to the function type that the
 * caller's slot expects. Two-argument entries fill plain slots. Three-argument entries receive a
 * RowScope or SliderState first and are adapted through block3 before being retyped with
 * unchecked.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R
import com.app.aiimglarger.presentation.adjust.block3
import com.app.aiimglarger.presentation.adjust.unchecked

/**
 * Shared, non-capturing composable lambdas used by the beauty screen.
 */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsBeautyScreenKt {
    /**
     * All these values are built once, when this object is first used. Every key here differs from
     * the others. With tracked set to false, the instance is not registered for invalidation,
     * which fits a block that reads no changing state of its own.
     */
    internal val topBarTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1812241423,
        tracked = false,
        block = EmptyTopBarTitle.content
    ) as (Composer, Int) -> Unit

    /**
     * The as-cast succeeds because the returned composable lambda also implements the
     * two-parameter function type. The annotation on the object keeps the unchecked-cast warning
     * quiet.
     */
    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 534855248,
        tracked = false,
        block = BackChevronIcon.content
    ) as (Composer, Int) -> Unit

    /**
     * Button content runs inside a RowScope, so this entry takes the three-argument shape.
     * SaveButtonLabel's content goes through block3 for that shape, and the result is retyped with
     * unchecked.
     */
    internal val saveLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 600675592,
            tracked = false,
            block = block3<RowScope>(SaveButtonLabel.content)
        ).unchecked<(RowScope, Composer, Int) -> Unit>()

    /**
     * The compare badge is a plain two-argument slot like the back icon.
     */
    internal val compareIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 1165378931,
        tracked = false,
        block = CompareBadgeIcon.content
    ) as (Composer, Int) -> Unit

    /**
     * The leave-page dialog's two buttons use this entry and the next one, both shaped for a
     * RowScope like the save label.
     */
    internal val goToHistoryLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -1805681285,
            tracked = false,
            block = block3<RowScope>(GoToHistoryLabel.content)
        ).unchecked<(RowScope, Composer, Int) -> Unit>()

    internal val stayHereLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 566035581,
            tracked = false,
            block = block3<RowScope>(StayHereLabel.content)
        ).unchecked<(RowScope, Composer, Int) -> Unit>()

    /**
     * The title and message for the leave-page dialog fill plain dialog slots, so they need no
     * RowScope adaptation.
     */
    internal val leavePageTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1294335358,
        tracked = false,
        block = LeavePageTitle.content
    ) as (Composer, Int) -> Unit

    internal val leavePageMessage: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 2039006723,
        tracked = false,
        block = LeavePageMessage.content
    ) as (Composer, Int) -> Unit

    /**
     * The discard dialog repeats the same set as the leave-page dialog: two RowScope button labels
     * plus a plain title and message.
     */
    internal val discardLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 1724713316,
            tracked = false,
            block = block3<RowScope>(DiscardLabel.content)
        ).unchecked<(RowScope, Composer, Int) -> Unit>()

    internal val discardCancelLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 316987366,
            tracked = false,
            block = block3<RowScope>(DiscardCancelLabel.content)
        ).unchecked<(RowScope, Composer, Int) -> Unit>()

    internal val discardTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -793089877,
        tracked = false,
        block = DiscardChangesTitle.content
    ) as (Composer, Int) -> Unit

    internal val discardMessage: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1496952852,
        tracked = false,
        block = DiscardChangesMessage.content
    ) as (Composer, Int) -> Unit

    /**
     * The reset dialog follows the same pattern, but its message is written inline further down.
     */
    internal val resetConfirmLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -1490711933,
            tracked = false,
            block = block3<RowScope>(ResetConfirmLabel.content)
        ).unchecked<(RowScope, Composer, Int) -> Unit>()

    internal val resetCancelLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 1396529413,
            tracked = false,
            block = block3<RowScope>(ResetCancelLabel.content)
        ).unchecked<(RowScope, Composer, Int) -> Unit>()

    internal val resetTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 286452170,
        tracked = false,
        block = ResetAllChangesTitle.content
    ) as (Composer, Int) -> Unit

    /**
     * This text is a literal in the code rather than a string resource, drawn in white at 80%
     * opacity.
     */
    internal val resetMessage: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -417410805,
        tracked = false,
        block = @Composable {
            Text(
                text = "Are you sure you want to discard all changes and reset to the original image?",
                color = Color.White.copy(alpha = 0.8f)
            )
        }
    ) as (Composer, Int) -> Unit

    internal val resetIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -531598380,
        tracked = false,
        block = @Composable {
            // The reset string serves as the content description, so accessibility services
            // announce the icon by that label. The icon is drawn at 16 dp with a 60% white tint.
            val label: String =
                androidx.compose.ui.res.stringResource(R.string.btn_reset)
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.RestartAlt,
                contentDescription = label,
                modifier = androidx.compose.ui.Modifier.size(
                    size = 16.dp
                ),
                tint = Color.White.copy(alpha = 0.6f)
            )
        }
    ) as (Composer, Int) -> Unit

    /**
     * A Material 3 slider passes its SliderState as the first argument of the thumb slot, hence
     * the three-argument type. The thumb content itself comes from BeautySliderThumb.
     */
    internal val sliderThumb: (SliderState, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -1792124589,
            tracked = false,
            block = block3<SliderState>(BeautySliderThumb.content)
        ).unchecked<(SliderState, Composer, Int) -> Unit>()
}

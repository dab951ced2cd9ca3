/*
 * Holds ready-made composable values for the history detail screen: button labels, error and
 * no-credits dialog texts, a top bar title, a back icon and two icon-plus-text action labels. Each
 * is a val created once, so every composition reuses the same instance instead of building a new
 * lambda. Values typed RowScope.() -> Unit fit button content slots, while the plain () -> Unit
 * ones fit title or text slots.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.R

object `ComposableSingletons$HistoryDetailScreenKt` {
    /**
     * OK label; lambda_3 is an identical copy, so changing one leaves the other as it is.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_ok),
            color = Color(4281628918L)
        )
    }
    /**
     * No colour is set here, so the title takes its text colour from the surrounding context.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dialog_title_error)
        )
    }
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_ok),
            color = Color(4281628918L)
        )
    }
    /**
     * Title and message of the no-credits dialog, both read from string resources.
     */
    internal val lambda_4: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dialog_title_no_credits)
        )
    }
    internal val lambda_5: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dialog_msg_no_credits)
        )
    }
    /**
     * Only entry with a literal string rather than a resource, so it does not follow the app's
     * translations.
     */
    internal val lambda_6: @Composable () -> Unit = {
        Text(
            text = "Details",
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * The content description comes from resources, so screen readers announce a translated back
     * label.
     */
    internal val lambda_7: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = stringResource(R.string.btn_back),
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }
    /**
     * Null description because the text next to the icon already names the action; the 6 dp Spacer
     * separates icon and text.
     */
    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Link,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(R.string.btn_copy_link),
            fontSize = 14.sp
        )
    }
    /**
     * Same icon, spacer and text layout as lambda_8, for the share action.
     */
    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(R.string.btn_share),
            fontSize = 14.sp
        )
    }
}

/*
 * Holds fixed main-screen dialog and button content (text labels, two messages and a close icon)
 * as stateless composable lambdas that callers pass into slots. Lambdas with a RowScope receiver
 * match button content slots, while plain ones fill title, text or icon slots. Most labels come
 * from string resources when composed, but the two messages are literal English text.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R
import com.app.aiimglarger.presentation.theme.PrimaryColor

/**
 * Composable lambda blocks used by the main screen's dialogs and buttons.
 */
internal object `ComposableSingletons$MainScreenKt` {
    /**
     * The RowScope receiver matches the content-slot type of Material3 buttons, so this can be
     * passed directly as a button's content.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_ok),
            color = PrimaryColor,
        )
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dialog_title_history_records),
            color = Color.White,
        )
    }

    /**
     * The message is a literal, not a resource, so it stays in English in every locale. The 0.8
     * alpha dims the body below the fully white title in lambda-2.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        Text(
            text = "Only online model processing history is saved. All processed results will be cleared after 6 hours. Please download them promptly.",
            color = Color.White.copy(alpha = 0.8f),
        )
    }

    /**
     * Red marks the delete action as destructive, unlike the PrimaryColor used for OK and Cancel.
     */
    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_delete),
            color = Color.Red,
        )
    }

    /**
     * Cancel shares PrimaryColor with OK, so only the delete label in lambda-4 stands out in red.
     */
    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_cancel),
            color = PrimaryColor,
        )
    }

    internal val `lambda-6`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.btn_delete_all),
            color = Color.White,
        )
    }

    /**
     * Body text for the delete-all confirmation, paired with the lambda-6 title and styled like
     * lambda-3.
     */
    internal val `lambda-7`: @Composable () -> Unit = {
        Text(
            text = "Are you sure you want to delete all history records? This action cannot be undone.",
            color = Color.White.copy(alpha = 0.8f),
        )
    }

    /**
     * No color is passed here or in lambda-9 and lambda-10, so these take whatever content color
     * the surrounding component provides.
     */
    internal val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_cancel),
        )
    }

    internal val `lambda-9`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dialog_title_earn_free_credit),
        )
    }

    internal val `lambda-10`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dialog_msg_earn_free_credit),
        )
    }

    /**
     * The icon is fixed at 20dp with 0.92 alpha. Its content description is the text accessibility
     * services announce for the dismiss control.
     */
    internal val `lambda-11`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.cd_dismiss),
            tint = Color.White.copy(alpha = 0.92f),
            modifier = Modifier.size(20.dp),
        )
    }
}

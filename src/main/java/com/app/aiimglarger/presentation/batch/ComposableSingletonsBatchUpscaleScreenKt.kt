/*
 * Holds fixed composable lambdas for the batch upscale screen, each emitting one Icon or Text
 * drawn from a string resource. None captures outer state, so each object is built once and the
 * same instance can be passed on every recomposition. stringResource runs when a lambda is
 * composed, so texts follow the current locale. Lambdas with a RowScope receiver fit RowScope
 * content slots such as Material3 button content; the others fit plain composable slots.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

/**
 * Shared, non-capturing composable contents (texts and icons) used by the batch upscale screen.
 */
public object `ComposableSingletons$BatchUpscaleScreenKt` {
    /**
     * The back arrow is auto-mirrored, so it flips in right-to-left layouts; its tint reads
     * onBackground from the theme in effect where it is composed.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.cd_back),
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * Shows the same label as lambda_3 but tinted with the theme's error color; that color is the
     * only difference between them.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_clear_all), color = MaterialTheme.colorScheme.error)
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_clear_all))
    }

    internal val lambda_4: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_title_cancel_batch))
    }

    internal val lambda_5: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_msg_cancel_batch))
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_yes_cancel))
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_keep_working))
    }

    internal val lambda_8: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_title_discard_batch))
    }

    internal val lambda_9: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_msg_discard_batch))
    }

    internal val lambda_10: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_discard))
    }

    /**
     * Same cancel label as lambda_15; lambda_19 shows it too but has no RowScope receiver, so it
     * fits plain slots instead.
     */
    internal val lambda_11: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_cancel))
    }

    internal val lambda_12: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_title_clear_and_add))
    }

    internal val lambda_13: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_msg_clear_processed))
    }

    internal val lambda_14: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_upgrade_to_pro))
    }

    internal val lambda_15: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_cancel))
    }

    internal val lambda_16: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_title_batch_pro_required))
    }

    internal val lambda_17: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_msg_batch_pro_required))
    }

    internal val lambda_18: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_got_it))
    }

    internal val lambda_19: @Composable () -> Unit = {
        Text(text = stringResource(R.string.btn_cancel))
    }

    /**
     * Passes the string positionally into Text's first parameter, text, which matches the named
     * form used above.
     */
    internal val lambda_20: @Composable () -> Unit = {
        Text(stringResource(R.string.btn_edit))
    }
}

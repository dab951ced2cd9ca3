/*
 * Holds four composable lambdas that each render one Text from a string resource, for use as
 * button content, a dialog title and a field label.
 */
package com.app.aiimglarger.presentation.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal object ComposableSingletons {
    // Text button content
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_ok))
    }

    /**
     * Like lambda_1 but with the cancel label; the RowScope receiver lets it fill a button's
     * content slot directly.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_cancel))
    }

    // Review access dialog title and code field label
    internal val lambda_3: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_review_access_title))
    }

    /**
     * Has no receiver, so it fits plain composable slots such as a text field label.
     */
    internal val lambda_4: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_review_access_code_label))
    }
}

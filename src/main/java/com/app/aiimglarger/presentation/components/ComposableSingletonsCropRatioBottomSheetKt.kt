/*
 * Keeps single instances of the crop ratio bottom sheet's fixed content: a close icon, discard and
 * keep-editing button labels, and the discard confirmation's title and message, with all text read
 * from string resources during composition. Three entries go through composableLambdaInstance with
 * their own keys and are cast to (Composer, Int) -> Unit. The two button labels are plain
 * composable lambdas whose RowScope receiver is ignored.
 */
package com.app.aiimglarger.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R
import com.app.aiimglarger.presentation.theme.ErrorRed

/**
 * Shared, non-capturing composable lambdas used by the crop ratio bottom sheet.
 */
internal object ComposableSingletonsCropRatioBottomSheetKt {
    internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -470483841,
        tracked = false,
        block = @Composable {
            // The cancel string is used as the description, so the close button is announced as
            // cancel. The icon is 20 dp and white.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(id = R.string.btn_cancel),
                modifier = Modifier.size(size = 20.dp),
                tint = Color.White
            )
        }
    ) as (Composer, Int) -> Unit

    /**
     * Because this value is not wrapped in composableLambdaInstance, it has no key, but as a
     * property of this object it is still created only once. The discard action is coloured
     * ErrorRed.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit =
            @Composable { _: RowScope ->
                Text(text = stringResource(id = R.string.btn_discard), color = ErrorRed)
            }

    internal val lambda_3: @Composable RowScope.() -> Unit =
            @Composable { _: RowScope ->
                Text(text = stringResource(id = R.string.btn_keep_editing))
            }

    internal val lambda_4: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1187290723,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(id = R.string.crop_discard_title))
        }
    ) as (Composer, Int) -> Unit

    internal val lambda_5: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -180368034,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(id = R.string.crop_discard_message))
        }
    ) as (Composer, Int) -> Unit
}

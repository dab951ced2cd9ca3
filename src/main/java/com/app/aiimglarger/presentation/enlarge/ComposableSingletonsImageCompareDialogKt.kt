/*
 * Holds one close-icon lambda as a val of a Kotlin object, so it is created once when the object
 * is first accessed and the same instance is reused on every composition.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the image compare dialog.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ImageCompareDialogKt` {
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1133838123,
        false,
        @Composable {
            // The content description is the literal Close, so it stays the same in every locale.
            // The icon is drawn in white at 70% opacity.
            Icon(
                Icons.Default.Close,
                "Close",
                tint = Color.White.copy(alpha = 0.7f)
            )
        }
    ) as Function2<Composer, Int, Unit>
}

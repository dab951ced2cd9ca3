package com.app.aiimglarger.presentation.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds each composable lambda of the history screen as one shared instance, so recomposition
 * reuses it rather than building a new lambda each time.
 */
object ComposableSingletonsHistoryScreen {
    internal val lambda_1: @Composable RowScope.() -> Unit = deleteButtonLabel

    internal val lambda_2: @Composable RowScope.() -> Unit = cancelButtonLabel

    /**
     * Takes only the composer and the changed flags, with no row scope. The numeric argument is
     * the group key Compose uses to track this lambda; false means it is created without tracking
     * its own changes.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            361690044, false,
            deleteRecordDialogTitle
        ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -340905795, false,
            deleteRecordDialogMessage
        ) as Function2<Composer, Int, Unit>
}

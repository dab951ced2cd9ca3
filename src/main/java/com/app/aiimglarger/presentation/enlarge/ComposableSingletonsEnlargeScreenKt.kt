/*
 * Holds one reusable composable lambda for each piece of fixed content on the enlarge screen:
 * button labels, dialog titles and messages, top-bar icons and title, and status labels. They are
 * vals of a Kotlin object, so each instance is built once, when the object is first accessed, and
 * the same instance is handed over on every composition. Lambdas with a RowScope receiver fit
 * button content slots, and the two-argument ones fit plain slots such as titles, text and icons.
 * The first twenty come in five runs of four: two button labels, a title and a message. None
 * captures state, because text and colors are read from resources and the theme each time a lambda
 * composes.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.CompareArrows
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

// Shared composable lambdas used by the enlarge screen and its dialogs.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$EnlargeScreenKt` {
    /**
     * The first argument is the group key the Compose runtime keeps for this instance. False marks
     * the lambda as untracked, which fits because its body reads no captured values that could
     * change.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1612720076,
        false,
        rowContent(@Composable {
            // The theme's error color sets this label apart from lambda_2's label, which keeps the
            // default content color.
            Text(stringResource(R.string.btn_yes_cancel), color = MaterialTheme.colorScheme.error)
        })
    ).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -748949962,
        false,
        rowContent(@Composable {
            Text(stringResource(R.string.btn_continue_processing))
        })
    ).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Title and message lambdas have no RowScope receiver, so a direct cast to Function2<Composer,
     * Int, Unit> gives the slot shape they need.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1242763707,
        false,
        @Composable {
            Text(stringResource(R.string.dialog_title_cancel_processing))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * stringResource runs during composition, so a locale change shows up here without building a
     * new lambda.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -472834884,
        false,
        @Composable {
            Text(stringResource(R.string.dialog_msg_cancel_offline))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The second run repeats the first run's pairing: an error-colored label here and a
     * default-colored one in lambda_6.
     */
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        717469597,
        false,
        rowContent(@Composable {
            Text(stringResource(R.string.btn_go_to_history), color = MaterialTheme.colorScheme.error)
        })
    ).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1871861023,
        false,
        rowContent(@Composable {
            Text(stringResource(R.string.btn_stay_here))
        })
    ).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Title for the second run, matching the button labels in lambda_5 and lambda_6.
     */
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        353282916,
        false,
        @Composable {
            Text(stringResource(R.string.dialog_title_leave_page))
        }
    ) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        930478629,
        false,
        @Composable {
            Text(stringResource(R.string.dialog_msg_leave_online))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The third run opens with another error-colored label, spread over several lines only for
     * layout.
     */
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1481662148,
        false,
        rowContent(@Composable {
            Text(
                stringResource(R.string.btn_discard),
                color = MaterialTheme.colorScheme.error
            )
        })
    ).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Uses the same btn_cancel resource as lambda_14 and lambda_18, but it is a separate instance
     * with its own key. Changing one of them does not change the others.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-327270722, false, rowContent(@Composable {
            Text(stringResource(R.string.btn_cancel))
        })).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Title for the third run, read from its own resource like every text in this object.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1845848829,
        false,
        @Composable {
            Text(stringResource(R.string.dialog_title_discard_results))
        }
    ) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1268653116,
        false,
        @Composable {
            Text(stringResource(R.string.dialog_msg_discard_results))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Unlike the first three runs, neither button label in this run uses the error color.
     */
    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        614173403,
        false,
        rowContent(@Composable {
            Text(stringResource(R.string.btn_change))
        })
    ).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1768564829,
        false,
        rowContent(@Composable {
            Text(stringResource(R.string.btn_cancel))
        })
    ).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Title and message for the fourth run follow the same untyped Function2 pattern as the
     * earlier dialogs.
     */
    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
        249986722,
        false,
        @Composable {
            Text(stringResource(R.string.dialog_title_change_options))
        }
    ) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
        827182435,
        false,
        @Composable {
            Text(stringResource(R.string.dialog_msg_change_options))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The fifth run's first label keeps the default color, just as btn_change does in lambda_13.
     */
    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        510877209,
        false,
        rowContent(@Composable {
            Text(stringResource(R.string.btn_upgrade_to_pro))
        })
    ).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1665268635, false, rowContent(@Composable {
            Text(stringResource(R.string.btn_cancel))
        })).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(
        146690528,
        false,
        @Composable {
            Text(stringResource(R.string.label_pro_features))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The message is one fixed string resource, so any wording about scale lives in resources and
     * not in code.
     */
    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
        723886241,
        false,
        @Composable {
            Text(stringResource(R.string.dialog_msg_scale_8x_pro_required))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The top-bar content starts here. Its icons and title are tinted plain white instead of using
     * theme colors, and the AutoMirrored icons flip in right-to-left layouts.
     */
    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1293036729,
        false,
        @Composable {
            // The content description comes from a string resource, so accessibility services read
            // it in the current locale.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), tint = Color.White)
        }
    ) as Function2<Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
        676669272,
        false,
        @Composable {
            Text(stringResource(R.string.title_enlarger), color = Color.White)
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The compare icon pairs with the back icon in lambda_21 and uses the same white tint and
     * localized description.
     */
    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1573765768,
        false,
        @Composable {
            Icon(Icons.AutoMirrored.Filled.CompareArrows, stringResource(R.string.cd_compare), tint = Color.White)
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * This is the only RowScope lambda after the five dialog runs, so it fits a button content
     * slot, not a plain slot.
     */
    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2061961871,
        false,
        rowContent(@Composable {
            Text(stringResource(R.string.btn_share))
        })
    ).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1979164712,
        false,
        @Composable {
            // The loading label uses full white, unlike the dimmed placeholder text in lambda_26.
            Text(stringResource(R.string.label_loading_image), color = Color.White)
        }
    ) as Function2<Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -436275961,
        false,
        @Composable {
            // An alpha of 0.6f draws the placeholder at 60% opacity, softer than the full-white
            // loading label.
            Text(stringResource(R.string.label_no_image_selected), color = Color.White.copy(alpha = 0.6f))
        }
    ) as Function2<Composer, Int, Unit>
}

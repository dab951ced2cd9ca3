/*
 * Wraps nineteen composable blocks, each built once as a composable lambda instance when the
 * object first loads. Callers read these properties as slot content, so the same lambda object is
 * handed over on every recomposition instead of a fresh one. Function2 entries take the composer
 * and the changed mask. Function3 entries also receive a RowScope or a SliderState from the slot
 * that calls them.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts of composableLambdaInstance results to FunctionN types are unchecked, which this
 * suppression silences. The opt-in is needed because lambda_18 and lambda_19 use the experimental
 * SliderState type.
 */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsImageAdjustScreenKt {
    /**
     * Each entry passes a fixed key and false as the tracked flag, then is cast to the
     * composer-plus-changed-mask function type its slot expects.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(1566024390, false, @Composable { EmptyTopBarTitle() }) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(2062423559, false, @Composable { BackChevronIcon() }) as Function2<Composer, Int, Unit>

    /**
     * RowScope entries feed slots whose content runs inside a Row, and the lambda hands the scope
     * it receives to SaveButtonLabel.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(299373647, false, block3<RowScope>(@Composable { scope: RowScope -> SaveButtonLabel(scope) })).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(666868899, false, @Composable { CompareIcon() }) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-979339012, false, block3<RowScope>(@Composable { scope: RowScope -> GoToHistoryLabel(scope) })).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(544423610, false, block3<RowScope>(@Composable { scope: RowScope -> StayHereLabel(scope) })).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(2058530965, false, @Composable { LeavePageTitle() }) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-1474555020, false, @Composable { LeaveOnlineMessage() }) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1413141901, false, block3<RowScope>(@Composable { scope: RowScope -> DiscardLabel(scope) })).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1661110095, false, block3<RowScope>(@Composable { scope: RowScope -> DiscardCancelLabel(scope) })).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(1697112012, false, @Composable { DiscardChangesTitle() }) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-574355733, false, @Composable { DiscardChangesMessage() }) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1240727820, false, block3<RowScope>(@Composable { scope: RowScope -> ResetLabel(scope) })).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * From here to lambda_17 the block is one of the objects below, passed as is. Each already
     * implements the matching Function2 or Function3 shape and does its own skip check.
     */
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1488696014, false, ResetCancelLabel).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(1869526093, false, ResetAllChangesTitle) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(-401941652, false, ResetAllChangesMessage) as Function2<Composer, Int, Unit>

    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-1403638052, false, ResetCategoryIcon) as Function2<Composer, Int, Unit>

    /**
     * The SliderState entries receive the slider's state from the thumb slot and pass it to the
     * wrapped thumb function.
     */
    internal val lambda_18: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(-2068321279, false, block3<SliderState>(@Composable { state: SliderState -> ParameterSliderThumb(state) })).unchecked<Function3<SliderState, Composer, Int, Unit>>()

    internal val lambda_19: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(-1194790208, false, block3<SliderState>(@Composable { state: SliderState -> IntensitySliderThumb(state) })).unchecked<Function3<SliderState, Composer, Int, Unit>>()
}

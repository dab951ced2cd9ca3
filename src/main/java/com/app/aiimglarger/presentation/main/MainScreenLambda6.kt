package com.app.aiimglarger.presentation.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Adapts the screen's click handler and four state holders into a no-argument callback that
 * forwards all five.
 */
class MainScreenLambda6(
    private val onClick: Function1<Any?, Any?>,
    private val first: State<Any?>,
    private val second: MutableState<Any?>,
    private val third: MutableState<Any?>,
    private val fourth: MutableState<Any?>
) : Function0<Any?> {
    override fun invoke(): Any? = mainScreenLambda6(onClick, first, second, third, fourth)
}

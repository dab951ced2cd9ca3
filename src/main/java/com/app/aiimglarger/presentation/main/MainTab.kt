/*
 * The three main screen tabs, with ordinals 0, 1 and 2 in declaration order.
 */
package com.app.aiimglarger.presentation.main

enum class MainTab {
    HOME,
    HISTORY,
    SETTINGS
}

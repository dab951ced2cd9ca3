/*
 * Declares the fixed set of navigation destinations, each holding its route string; only the
 * history detail route has a placeholder, which createRoute fills in.
 */
package com.app.aiimglarger.presentation.navigation

sealed class Screen(val route: String) {
    object Main : Screen("main")
    object Enlarge : Screen("enlarge")
    object Filter : Screen("filter")
    object Adjust : Screen("adjust")
    object Beauty : Screen("beauty")
    object BatchUpscale : Screen("batch_upscale")
    object History : Screen("history")
    object HistoryDetail : Screen("history_detail/{recordId}") {
        /**
         * Puts recordId where {recordId} sits in the route, so "42" gives "history_detail/42".
         */
        fun createRoute(recordId: String) = "history_detail/$recordId"
    }
    object Settings : Screen("settings")
    object Purchase : Screen("purchase")
}

package com.app.aiimglarger.presentation

/**
 * Main screen tabs: Home, History, Settings
 */
enum class SelectedTab {
    /**
     * Enum order matches the on-screen tab order given in the doc comment.
     */
    HOME,
    HISTORY,
    SETTINGS
}

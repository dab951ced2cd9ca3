/*
 * What tapping the offline option does when entering single-image mode.
 */
package com.app.aiimglarger.domain.service

enum class SingleImageOfflineEntryBehavior {
    ENTER_OFFLINE_DIRECTLY,
    SHOW_ONLINE_RECOMMENDATION,
    REQUIRE_ONLINE
}

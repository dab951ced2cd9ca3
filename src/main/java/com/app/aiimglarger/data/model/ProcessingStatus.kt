/*
 * Lifecycle states of a processing item, each with a display label and a flag for whether it has
 * ended.
 */
package com.app.aiimglarger.data.model

enum class ProcessingStatus {
    WAITING,
    PROCESSING,
    SUCCESS,
    FAILED,
    CANCELLED;

    /** Human-readable label. */
    val displayText: String
        get() = when (this) {
            WAITING    -> "Waiting"
            PROCESSING -> "Processing"
            SUCCESS    -> "Succeed"
            FAILED     -> "Failed"
            CANCELLED  -> "Removed"
        }

    /**
     * Only WAITING and PROCESSING count as unfinished.
     */
    val isFinished: Boolean
        get() = this == SUCCESS || this == FAILED || this == CANCELLED
}

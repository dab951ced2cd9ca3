/*
 * Lifecycle states of a batch item; BatchImageItem starts at PENDING.
 */
package com.app.aiimglarger.data.model

enum class BatchStatus {
    PENDING,
    PROCESSING,
    COMPLETED,
    FAILED,
    CANCELLED
}

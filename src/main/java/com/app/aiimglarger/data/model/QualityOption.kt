/*
 * Three quality levels; declaration order runs from STANDARD to ULTRA.
 */
package com.app.aiimglarger.data.model

enum class QualityOption {
    STANDARD,
    HIGH,
    ULTRA
}

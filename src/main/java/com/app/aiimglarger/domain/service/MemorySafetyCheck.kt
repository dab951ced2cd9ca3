/*
 * Result of one resolution memory check, holding both compared megabyte figures.
 */
package com.app.aiimglarger.domain.service

data class MemorySafetyCheck(
    val isSafe: Boolean,
    val estimatedMemoryMB: Long,
    val availableMemoryMB: Long
)

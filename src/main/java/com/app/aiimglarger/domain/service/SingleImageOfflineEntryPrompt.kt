/*
 * Text for the online-switch prompt: one message and two button labels.
 */
package com.app.aiimglarger.domain.service

data class SingleImageOfflineEntryPrompt(
    val message: String,
    val primaryActionLabel: String,
    val secondaryActionLabel: String
)

package com.app.aiimglarger.util

import com.app.aiimglarger.data.model.PhotoAIType

/**
 * PHOTO_AI_TYPES is a fresh list, built once when Constants is first used.
 */
object Constants {
    /**
     * Every photo AI type in declaration order; screens filter out what they don't show.
     */
    val PHOTO_AI_TYPES: List<PhotoAIType> = PhotoAIType.entries.toList()
}

/*
 * Photo tool kinds, each with a display title, a numeric code and an icon name, plus a lookup from
 * title back to kind.
 */
package com.app.aiimglarger.data.model

enum class PhotoAIType(val titleText: String, val serialNumber: Int) {
    ENLARGER("Enlarger", 0),
    /**
     * Codes do not follow declaration order and are not unique: ENHANCE and FILTER both use 2.
     */
    BATCH_UPSCALE("Batch Upscale", 14),
    UPSCALE("Upscale", 13),
    RETOUCH("Retouch", 3),
    ENHANCE("Adjust", 2),
    SHARPEN("Sharpness", 1),
    FILTER("Filter", 2),
    ALL("All", -100);

    /**
     * Some kinds share an icon, and ALL has an empty name.
     */
    val imageName: String
        get() = when (this) {
            ENLARGER    -> "icons_enlarger_32"
            BATCH_UPSCALE,
            UPSCALE     -> "icons_upscale_4k_32"
            RETOUCH     -> "icons_retouch_32"
            ENHANCE     -> "icons_enhancer_32"
            FILTER,
            SHARPEN     -> "icons_sharpen_32"
            ALL         -> ""
        }

    companion object {
        /**
         * Titles must match exactly, so "Adjust" gives ENHANCE, and "Enhance" or unknown text
         * gives null.
         */
        fun fromTitleText(text: String): PhotoAIType? = entries.firstOrNull { it.titleText == text }
    }
}

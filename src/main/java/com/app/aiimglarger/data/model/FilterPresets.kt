/*
 * Holds a fixed set of "params"-type presets, each a map from adjustment name to a signed float,
 * plus a list bundling them. None sets lutFile or intensityDefault, so each reports the 0.7
 * default intensity.
 */
package com.app.aiimglarger.data.model

/**
 * Built-in parameter-based filter presets
 */
object FilterPresets {
    val VIVID = FilterPreset(
        id = "vivid",
        name = "Vivid",
        category = "preset",
        type = "params",
        description = "Vibrant colors",
        parameters = mapOf("saturation" to 0.3f, "vibrance" to 0.2f, "contrast" to 0.1f)
    )

    val DRAMATIC = FilterPreset(
        id = "dramatic",
        name = "Dramatic",
        category = "preset",
        type = "params",
        description = "High contrast",
        parameters = mapOf("contrast" to 0.4f, "blacks" to -0.2f, "clarity" to 0.3f)
    )

    /**
     * MONO, SILVERTONE and NOIR all set saturation to -1.0 and differ only in the other keys they
     * add.
     */
    val MONO = FilterPreset(
        id = "mono",
        name = "Mono",
        category = "preset",
        type = "params",
        description = "Black and white",
        parameters = mapOf("saturation" to -1.0f, "contrast" to 0.2f)
    )

    val SILVERTONE = FilterPreset(
        id = "silvertone",
        name = "Silvertone",
        category = "preset",
        type = "params",
        description = "Silver tone",
        parameters = mapOf("saturation" to -1.0f, "fade" to 0.2f, "exposure" to 0.1f)
    )

    val NOIR = FilterPreset(
        id = "noir",
        name = "Noir",
        category = "preset",
        type = "params",
        description = "Noir effect",
        parameters = mapOf("saturation" to -1.0f, "contrast" to 0.5f, "blacks" to -0.3f, "vignette" to -0.4f)
    )

    /**
     * Callers iterating this list see presets in this order, VIVID first and NOIR last.
     */
    val ALL_PRESETS = listOf(VIVID, DRAMATIC, MONO, SILVERTONE, NOIR)
}

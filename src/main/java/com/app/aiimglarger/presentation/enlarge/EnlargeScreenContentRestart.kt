/*
 * Captures every argument of enlargeScreenContent, including its change and default flags.
 * Invoking the object with a Composer and fresh flags calls enlargeScreenContent again with the
 * same captured values.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.data.model.ScaleOption

class EnlargeScreenContentRestart(
    val width: Int,
    val height: Int,
    val scaledWidth: Int,
    val scaledHeight: Int,
    val scaleOption: ScaleOption,
    val options: EnlargerOptions,
    val onOptionsChange: (EnlargerOptions) -> Unit,
    val isProcessing: Boolean,
    val hasProcessedImage: Boolean,
    val bitmap: Bitmap?,
    val progress: Float,
    val statusText: String?,
    val onStart: () -> Unit,
    val onSave: () -> Unit,
    val onReset: () -> Unit,
    val sliderPosition: Float,
    val isComparing: Boolean,
    val isOfflineModel: Boolean,
    val isEnabled: Boolean,
    // Recomposition flags forwarded unchanged to the restarted content.
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Only the Composer and the incoming flags vary between calls. The stored changed, changed1
     * and defaults values and all other fields are passed as they are and never altered.
     */
    override fun invoke(
        composer: Composer,
        flags: Int
    ) = enlargeScreenContent(width, height, scaledWidth, scaledHeight, scaleOption, options, onOptionsChange, isProcessing, hasProcessedImage, bitmap,
        progress, statusText, onStart, onSave, onReset, sliderPosition, isComparing, isOfflineModel, isEnabled,
        changed, changed1, defaults, composer, flags)
}

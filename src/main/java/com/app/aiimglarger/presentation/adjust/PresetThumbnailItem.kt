/*
 * Renders one tile of a horizontal preset strip: a 54dp thumbnail box above the preset's name, in
 * a 70dp column that calls back with the preset when tapped. The caller passes the presets list, a
 * thumbnail version, and the selected-preset and processing states, and calls invoke with an index
 * for each tile. Thumbnail and loading flags live in remembered state that PresetThumbnailLoader
 * writes to. The effect that runs the loader restarts when the preset id or the version changes.
 * The box shows a spinner, the bitmap or a letter, depending on those flags.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.data.model.FilterPreset
import com.app.aiimglarger.data.model.ImageAdjustState

// Item content for the preset thumbnails list
internal class PresetThumbnailItem(
    private val presets: List<FilterPreset>,
    private val thumbnailVersion: Int,
    private val selectedPreset: State<FilterPreset?>,
    private val viewModel: ImageAdjustViewModel,
    private val processingState: State<ImageAdjustState>,
    private val onPresetSelected: (FilterPreset) -> Unit
) {
    /**
     * Composes the tile for presets[index]; the index must lie within the list or the lookup
     * throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val preset = presets[index]
        // Selection is matched by id, not by object identity, so an equal-id copy of the preset
        // still counts as selected; it is false unless some preset is selected.
        val isSelected = selectedPreset.value?.id == preset.id
        // These remembers have no keys, so the state outlives recompositions of this tile; only
        // the LaunchedEffect below refreshes it when the id or version changes.
        val thumbnail = remember { mutableStateOf<Bitmap?>(null) }
        // Starts as true so a fresh tile shows the spinner rather than the letter fallback before
        // its loader first runs.
        val isLoadingThumbnail = remember { mutableStateOf(true) }

        // ✅ Generate thumbnail when preset changes OR when thumbnail version changes
        LaunchedEffect(
            preset.id,
            thumbnailVersion,
            PresetThumbnailLoader(viewModel, preset, thumbnail, isLoadingThumbnail)
        )

        // The 70dp width minus 8dp padding on each side leaves 54dp, exactly the thumbnail box
        // width. Taps are ignored while processing is in progress.
        Column(
            modifier = Modifier
                .width(70.dp)
                .clickable(enabled = processingState.value !is ImageAdjustState.Processing) { onPresetSelected(preset) }
                .background(
                    Color(0xFF2C2C2E),
                    RoundedCornerShape(8.dp)
                )
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Thumbnail preview with selection indicator
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .then(
                        if (isSelected) {
                            // Border and shadow come before the clip in the chain, so clipping the
                            // thumbnail does not cut them off.
                            Modifier
                                .border(
                                    width = 3.dp,
                                    color = Color(0xFF0059FF),
                                    shape = RoundedCornerShape(6.dp)
                                )
                                .shadow(
                                    elevation = 8.dp,
                                    shape = RoundedCornerShape(6.dp),
                                    spotColor = Color(0x4D0059FF)
                                )
                        } else Modifier
                    )
                    .background(
                        color = Color(0xFF48484A),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .clip(RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Branch order matters: the loading flag wins even if an older bitmap is still
                // held, and the letter shows only once loading is done without a usable bitmap.
                when {
                    isLoadingThumbnail.value -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White.copy(alpha = 0.5f),
                            strokeWidth = 2.dp
                        )
                    }
                    // A recycled Bitmap cannot be drawn, so one that has been recycled falls
                    // through to the letter instead of being passed to Image.
                    thumbnail.value != null && !thumbnail.value!!.isRecycled -> {
                        Image(
                            bitmap = thumbnail.value!!.asImageBitmap(),
                            contentDescription = preset.name,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    else -> {
                        // ✅ Fallback to first letter when thumbnail isn't ready
                        Text(
                            text = preset.name.take(1),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Name text is capped at two 12sp lines and ellipsized, so long names keep the tiles a
            // steady height.
            Spacer(modifier = Modifier.height(4.dp))

            // Name label
            Text(
                text = preset.name,
                color = if (isSelected) Color.White else Color.White.copy(alpha = 0.8f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

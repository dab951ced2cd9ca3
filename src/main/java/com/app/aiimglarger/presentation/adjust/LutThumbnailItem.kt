/*
 * Draws one tile of a lazy-list LUT picker: a 54dp preview square above the LUT's name, inside a
 * 70dp card. Each call picks its LUT by index and keeps a thumbnail bitmap and a loading flag in
 * remembered state. It hands both holders to a LutThumbnailLoader run in a LaunchedEffect, and the
 * values in those holders decide what the square shows. Selection is read from the shared
 * selectedLut state and taps are reported through onLutSelected. The shared processingState
 * disables taps while processing runs.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.data.model.ImageAdjustState
import com.app.aiimglarger.data.model.LUTItem

/**
 * thumbnailVersion is a plain value, not state, so the tile sees a new version only when it is
 * rebuilt with one, and that relaunches the loader effect.
 */
internal class LutThumbnailItem(
    private val luts: List<LUTItem>,
    private val thumbnailVersion: Int,
    private val onLutSelected: (LUTItem) -> Unit,
    private val selectedLut: State<LUTItem?>,
    private val viewModel: ImageAdjustViewModel,
    private val processingState: State<ImageAdjustState>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // index must lie within luts, or this throws IndexOutOfBoundsException.
        val lut = luts[index]
        // Selection is matched by id, so a selected LUTItem from another list or copy still
        // highlights this tile.
        val isSelected = selectedLut.value?.id == lut.id

        // Load LUT thumbnail
        val thumbnail = remember { mutableStateOf<Bitmap?>(null) }
        // Starts true so the spinner shows until the loader first changes it; neither holder is
        // keyed, so both survive recompositions of this slot.
        val isLoadingThumb = remember { mutableStateOf(true) }

        // Keyed on the LUT id and thumbnailVersion: a change to either cancels the running loader
        // and starts a new one, for example when the slot is reused for another LUT or the version
        // goes from 1 to 2.
        LaunchedEffect(
            lut.id,
            thumbnailVersion,
            LutThumbnailLoader(viewModel, lut, thumbnail, isLoadingThumb)
        )

        // Taps are disabled while processingState is Processing, so the selection cannot change
        // mid-run; the 8dp padding on each side leaves 54dp of the 70dp width, which matches the
        // preview box.
        Column(
            modifier = Modifier
                .width(70.dp)
                .clickable(
                    enabled = processingState.value !is ImageAdjustState.Processing,
                    onClick = { onLutSelected(lut) }
                )
                .background(
                    color = Color(0xFF2C2C2E),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // LUT thumbnail preview
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .then(
                        if (isSelected) Modifier
                            .border(3.dp, Color(0xFF0059FF), RoundedCornerShape(6.dp))
                            .shadow(
                                8.dp,
                                RoundedCornerShape(6.dp),
                                spotColor = Color(0x4D0059FF)
                            )
                        else Modifier
                    )
                    .background(
                        color = Color(0xFF48484A),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .clip(RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center
            ) {
                when {
                    // Loading takes priority: while the flag is true the spinner shows, even if a
                    // bitmap is already set.
                    isLoadingThumb.value -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White.copy(alpha = 0.5f),
                            strokeWidth = 2.dp
                        )
                    }

                    thumbnail.value != null -> {
                        // A recycled bitmap can't be drawn; fall back to the letter
                        val bitmap = thumbnail.value?.takeIf { !it.isRecycled }
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = lut.name,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            Text(
                                text = lut.name.take(1),
                                color = Color.White.copy(alpha = 0.7f),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    else -> {
                        // Reached when loading has ended with no bitmap; take(1) of an empty name
                        // gives empty text, leaving only the grey square.
                        Text(
                            text = lut.name.take(1),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Within the 54dp inner width, names that need more than two lines end in an ellipsis;
            // a selected tile gets full opacity and semibold weight.
            Text(
                text = lut.name,
                color = if (isSelected) Color.White else Color.White.copy(alpha = 0.8f),
                fontSize = 10.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

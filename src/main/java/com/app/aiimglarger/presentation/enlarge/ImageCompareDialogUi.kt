/*
 * Builds the before-and-after comparison shown in a full-screen dialog, with two bitmap helpers
 * for previews. loadBitmapFromUri reads the bounds first, picks a power-of-two sample, decodes,
 * then lets downsampleBitmap make the exact fit. ImageCompareDialog loads its image pair off the
 * main thread and shows a spinner until the pair is there and isLoading is cleared. It then stacks
 * the original over the result and clips the original at the slider position.
 */
package com.app.aiimglarger.presentation.enlarge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fits the bitmap within maxSize on its longer side, keeping the aspect ratio; a bitmap that
 * already fits is returned as it is.
 */
internal fun Bitmap.downsampleBitmap(maxSize: Int): Bitmap {
    // Example: 4000x3000 at maxSize 2048 gives scale 0.512 and 2048x1536.
    val longest = maxOf(width, height)
    if (longest <= maxSize) return this
    val scale = maxSize.toFloat() / longest
    // The lower bound keeps thin images nonempty: 10000x3 at maxSize 2048 would give a height of
    // 0.6, truncated to 0.
    return Bitmap.createScaledBitmap(
        this,
        (width * scale).toInt().coerceAtLeast(1),
        (height * scale).toInt().coerceAtLeast(1),
        true
    )
}

/**
 * Decodes the image behind the Uri for preview: sampled while decoding, then fitted within
 * maxSize. Null when the stream cannot be opened or decoded.
 */
internal fun Context.loadBitmapFromUri(uri: Uri, maxSize: Int = 2048): Bitmap? {
    // The bounds-only pass picks the sample size before any pixels are held, and a second stream
    // is opened for the real decode.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // Doubles while halving once more still leaves the longer side at or above maxSize. At 2048, a
    // 5000 px side stops at 2 since 5000/4 = 1250, so about 2500 px are decoded and then trimmed
    // to 2048. If the bounds pass failed, the sizes are not positive and the sample stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        ?.downsampleBitmap(maxSize)
}

/**
 * Full-screen comparison of the original and the result: the result fills the frame and the
 * original is shown left of the divider that the slider moves. Both real sizes are shown below
 * (realSizes, when given, in place of the loaded ones). isLoading is cleared once both previews
 * are loaded.
 */
@Composable
fun ImageCompareDialog(
    originalImage: Bitmap?,
    processedImage: Bitmap?,
    originalImageUri: Uri?,
    processedImageUri: Uri?,
    cachedOriginalBitmap: Bitmap?,
    isLoading: MutableState<Boolean>,
    onDismiss: () -> Unit,
    realSizes: Pair<Pair<Int, Int>, Pair<Int, Int>>? = null
) {
    val context = LocalContext.current
    // Runs on the IO dispatcher and restarts only when one of the two URIs changes; the bitmaps
    // passed in are read when it starts. The value is null until it returns.
    val images by produceState<Pair<ImageResult, ImageResult>?>(null, originalImageUri, processedImageUri) {
        value = withContext(
            Dispatchers.IO,
            CompareImagesLoader(
                originalImageUri,
                cachedOriginalBitmap,
                originalImage,
                processedImageUri,
                processedImage,
                context
            )
        )
        isLoading.value = false
    }
    var sliderPosition by remember { mutableFloatStateOf(0.5f) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val pair = images
            if (pair == null || isLoading.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                Column(Modifier.fillMaxSize().padding(16.dp)) {
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        // Drawn first, so the original below paints over it; both use Fit in the
                        // same frame and line up when their aspect ratios match.
                        pair.second.bitmap?.let {
                            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                        pair.first.bitmap?.let {
                            Image(
                                it.asImageBitmap(),
                                null,
                                Modifier.fillMaxSize().drawWithContent {
                                    // At 0.3 in a 1000 px wide frame, x from 0 to 300 shows the
                                    // original and the rest the result; the slider starts at 0.5.
                                    clipRect(right = size.width * sliderPosition) { this@drawWithContent.drawContent() }
                                },
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                    Slider(value = sliderPosition, onValueChange = { sliderPosition = it })
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Sizes passed by the caller replace those the loader reports.
                        val (orig, result) = realSizes ?: ((pair.first.realW to pair.first.realH) to (pair.second.realW to pair.second.realH))
                        Text("${orig.first}x${orig.second}", color = Color.White)
                        Text("${result.first}x${result.second}", color = Color.White)
                    }
                }
            }
            // Last child of the Box, so the close button sits above both the spinner and the
            // comparison.
            @Suppress("UNCHECKED_CAST")
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd),
                content = `ComposableSingletons$ImageCompareDialogKt`.lambda_1 as (@Composable () -> Unit)
            )
        }
    }
}

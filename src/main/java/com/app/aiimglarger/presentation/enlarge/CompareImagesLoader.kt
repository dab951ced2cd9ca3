/*
 * Builds a preview bitmap and the full pixel size for both the original and the processed image,
 * returned as a pair for a side-by-side comparison. Each side with a Uri first reads only its
 * dimensions from the content resolver, then loads the bitmap with loadBitmapFromUri. If that
 * throws or yields null, the side falls back to the in-memory bitmap passed through
 * downsampleBitmap. A side without a Uri uses the in-memory bitmap directly. Either way, realW and
 * realH report the source size rather than the preview size.
 */
package com.app.aiimglarger.presentation.enlarge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class CompareImagesLoader(
    private val originalImageUri: Uri?,
    private val cachedOriginalBitmap: Bitmap?,
    private val originalImage: Bitmap?,
    private val processedImageUri: Uri?,
    private val processedImage: Bitmap?,
    private val context: Context
) : suspend (CoroutineScope) -> Pair<ImageResult, ImageResult> {
    override suspend fun invoke(scope: CoroutineScope): Pair<ImageResult, ImageResult> {
        // Longest edge allowed for previews built from in-memory bitmaps.
        val maxPreviewSize = 2048
        // Load original image
        val original = if (originalImageUri == null) {
            // The cached bitmap wins over originalImage; if both are null, the result has a null
            // bitmap and a size of 0 by 0.
            val bmp = cachedOriginalBitmap ?: originalImage
            ImageResult(
                bitmap = bmp?.downsampleBitmap(maxPreviewSize),
                realW = bmp?.width ?: 0,
                realH = bmp?.height ?: 0
            )
        } else {
            // Bounds-only decode: it fills outWidth and outHeight without allocating pixels, and
            // failures are swallowed so the fallbacks below apply.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            kotlin.runCatching {
                context.contentResolver.openInputStream(originalImageUri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, opts)
                }
            }
            // If the bounds pass failed, these are not positive, and the takeIf checks below
            // reject them.
            val w = opts.outWidth
            val h = opts.outHeight
            val bmp = kotlin.runCatching {
                context.loadBitmapFromUri(originalImageUri)
            }.getOrNull() ?: (cachedOriginalBitmap ?: originalImage)?.downsampleBitmap(maxPreviewSize)

            // For example, a 4000 by 3000 source reports realW 4000 and realH 3000, however small
            // the preview bitmap is.
            ImageResult(
                bitmap = bmp,
                realW = w.takeIf { it > 0 } ?: (cachedOriginalBitmap ?: originalImage)?.width ?: 0,
                realH = h.takeIf { it > 0 } ?: (cachedOriginalBitmap ?: originalImage)?.height ?: 0
            )
        }

        // Load processed image
        val processed = if (processedImageUri != null) {
            // Same bounds-then-load sequence as the original side, falling back to processedImage.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            kotlin.runCatching {
                context.contentResolver.openInputStream(processedImageUri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, opts)
                }
            }
            val w = opts.outWidth
            val h = opts.outHeight
            val bmp = kotlin.runCatching {
                context.loadBitmapFromUri(processedImageUri)
            }.getOrNull() ?: processedImage?.downsampleBitmap(maxPreviewSize)

            ImageResult(
                bitmap = bmp,
                realW = w.takeIf { it > 0 } ?: processedImage?.width ?: 0,
                realH = h.takeIf { it > 0 } ?: processedImage?.height ?: 0
            )
        } else {
            // Without a processed Uri, a null processedImage gives a null bitmap and a size of 0
            // by 0.
            ImageResult(
                bitmap = processedImage?.downsampleBitmap(maxPreviewSize),
                realW = processedImage?.width ?: 0,
                realH = processedImage?.height ?: 0
            )
        }

        return Pair(original, processed)
    }
}

/*
 * Shows an image either from a URI, in a zoomable view hosted inside Compose, or from a Bitmap
 * through a plain Compose Image. For the URI overload, the factory configures the view once, and
 * the update block uses the view's tag to load the image or release it.
 */
package com.app.aiimglarger.presentation.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

/**
 * Zoomable image display backed by [SubsamplingScaleImageView].
 *
 * The view is reused across URI changes via a tag check to avoid unnecessary reloads.
 */
@Composable
fun LargeImageView(
    uri: Uri?,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { ctx ->
            SubsamplingScaleImageView(ctx).apply {
                setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
                isPanEnabled = true
                isZoomEnabled = true
                // Double-tap zooms to 2x, and zoom is bounded between 0.5x and 10x.
                setDoubleTapZoomScale(2f)
                minScale = 0.5f
                maxScale = 10f
                // A null starting tag makes the first non-null uri fail the equality check, so the
                // first image always loads.
                tag = null
            }
        },
        modifier = modifier,
        update = { view ->
            when {
                // Update runs on every recomposition, so passing the same uri again matches the
                // tag and skips both branches.
                uri != null && view.tag != uri -> {
                    view.tag = uri
                    view.setImage(ImageSource.uri(uri))
                }
                // The tag guard means recycle runs once when uri turns null, not on each later
                // recomposition with null.
                uri == null && view.tag != null -> {
                    view.tag = null
                    view.recycle()
                }
            }
        },
    )
}

/**
 * Overload for Bitmap-based image display.
 * Recycled bitmaps are skipped.
 */
@Composable
fun LargeImageView(
    bitmap: Bitmap?,
    modifier: Modifier = Modifier,
) {
    // With a null or recycled bitmap nothing is emitted, so the modifier takes no space.
    if (bitmap != null && !bitmap.isRecycled) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}

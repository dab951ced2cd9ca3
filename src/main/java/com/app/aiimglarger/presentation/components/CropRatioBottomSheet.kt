/*
 * Crops, rotates and flips a single image in memory before handing on the result. The top-level
 * helpers pick a starting rectangle for a ratio, find which edges a touch grabs, move or resize
 * the rectangle, and turn, mirror or cut the bitmap. CropScreen(bitmap) holds the working bitmap
 * and the crop rectangle, both in image pixels, and converts touches from box pixels using one
 * scale and origin. Every rotation or flip replaces the working bitmap and rebuilds the rectangle
 * for the selected ratio, so the rectangle always refers to the current bitmap. The Uri overload
 * only decodes the image off the main thread and shows a spinner until it is ready.
 */
package com.app.aiimglarger.presentation.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Crop169
import androidx.compose.material.icons.filled.Crop32
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.CropLandscape
import androidx.compose.material.icons.filled.CropOriginal
import androidx.compose.material.icons.filled.CropPortrait
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.Rotate90DegreesCcw
import androidx.compose.material.icons.filled.Rotate90DegreesCw
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.R
import com.app.aiimglarger.presentation.theme.BackgroundDark
import com.app.aiimglarger.presentation.theme.PrimaryColor
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The ratios offered on the crop tab: free, the image's own, square, then fixed numeric ones. */
internal val cropRatioItems = listOf(
    CropRatioItem(R.string.crop_ratio_free, Icons.Default.CropFree, fixRatio = false),
    CropRatioItem(R.string.crop_ratio_original, Icons.Default.CropOriginal, fixRatio = true),
    CropRatioItem(R.string.crop_ratio_square, Icons.Default.CropSquare, fixRatio = true, ratioX = 1, ratioY = 1),
    CropRatioItem(R.string.cd_crop, Icons.Default.CropPortrait, fixRatio = true, ratioX = 3, ratioY = 4, numericLabel = "3:4"),
    CropRatioItem(R.string.cd_crop, Icons.Default.CropLandscape, fixRatio = true, ratioX = 4, ratioY = 3, numericLabel = "4:3"),
    CropRatioItem(R.string.cd_crop, Icons.Default.Crop32, fixRatio = true, ratioX = 3, ratioY = 2, numericLabel = "3:2"),
    CropRatioItem(R.string.cd_crop, Icons.Default.CropPortrait, fixRatio = true, ratioX = 9, ratioY = 16, numericLabel = "9:16"),
    CropRatioItem(R.string.cd_crop, Icons.Default.Crop169, fixRatio = true, ratioX = 16, ratioY = 9, numericLabel = "16:9"),
)

/**
 * The crop rectangle, in image pixels, for [item] on a [width] x [height] image: the largest
 * rectangle of the item's ratio, centred. Free and original start on the whole image.
 */
internal fun cropRectFor(item: CropRatioItem, width: Int, height: Int): Rect {
    // A ratio with a part of 0 or less also gets the whole image. This keeps the divisions below
    // away from zero.
    if (!item.fixRatio || item.ratioX <= 0 || item.ratioY <= 0) {
        return Rect(0f, 0f, width.toFloat(), height.toFloat())
    }
    // Wider than the ratio: full height, trimmed width; otherwise full width, trimmed height.
    val (w, h) = if (width.toLong() * item.ratioY > height.toLong() * item.ratioX) {
        (height.toLong() * item.ratioX / item.ratioY).toInt() to height
    } else {
        // Products are taken as Long so a pixel count times a ratio part cannot overflow Int. The
        // integer division rounds the trimmed side down.
        width to (width.toLong() * item.ratioY / item.ratioX).toInt()
    }
    // Centring uses integer division, so an odd leftover pixel goes to the right or bottom side.
    // Example: 4000 x 3000 at 9:16. Since 4000*16 > 3000*9, w = 27000/16 = 1687 and h = 3000, left
    // = 2313/2 = 1156 and top = 0, giving 1156..2843 by 0..3000.
    val left = ((width - w) / 2).toFloat()
    val top = ((height - h) / 2).toFloat()
    return Rect(left, top, left + w, top + h)
}

/** Which edges of the crop rectangle a drag moves; none of them means the whole rectangle moves. */
internal data class CropEdges(val left: Boolean, val top: Boolean, val right: Boolean, val bottom: Boolean) {
    /**
     * A drag that grabs no edge is a move. cropEdgesAt returns all false for fixed ratios, so
     * every drag on a fixed ratio moves the rectangle.
     */
    val none: Boolean get() = !left && !top && !right && !bottom
}

/**
 * The edges of [rect] within [slop] of [point] (image pixels). Only the free ratio resizes; a
 * fixed ratio keeps its size and the rectangle moves.
 */
internal fun cropEdgesAt(rect: Rect, point: Offset, slop: Float, free: Boolean): CropEdges {
    if (!free) return CropEdges(false, false, false, false)
    // The touch must fall within the rectangle's span on the other axis, widened by slop. A touch
    // near the line of the left edge but far above the rectangle grabs nothing.
    val inX = point.x > rect.left - slop && point.x < rect.right + slop
    val inY = point.y > rect.top - slop && point.y < rect.bottom + slop
    val dl = abs(point.x - rect.left)
    val dr = abs(point.x - rect.right)
    val dt = abs(point.y - rect.top)
    val db = abs(point.y - rect.bottom)
    // When a touch is within slop of both left and right, the nearer edge wins and left wins a
    // tie. Right counts only when left does not, and top and bottom work the same way, so at most
    // one side per axis is grabbed. Example: rectangle 100..400 by 100..300, slop 24, touch (110,
    // 290) gives left and bottom, a corner.
    val left = inY && dl < slop && dl <= dr
    val right = inY && dr < slop && !left
    val top = inX && dt < slop && dt <= db
    val bottom = inX && db < slop && !top
    return CropEdges(left, top, right, bottom)
}

/**
 * [rect] after a drag by ([dx], [dy]) image pixels: the given edges follow the drag, kept inside
 * the [width] x [height] image and at least [minSize] apart; with no edge the whole rectangle
 * moves, kept inside the image.
 */
internal fun dragCropRect(rect: Rect, edges: CropEdges, dx: Float, dy: Float, width: Int, height: Int, minSize: Float): Rect {
    // The move is clamped to the room left on each side, so the rectangle stops at the image
    // border without changing size. Example: right at 3950 on a 4000-wide image with dx 80 gives
    // mx 50.
    if (edges.none) {
        val mx = dx.coerceAtMost(width - rect.right).coerceAtLeast(-rect.left)
        val my = dy.coerceAtMost(height - rect.bottom).coerceAtLeast(-rect.top)
        return rect.translate(mx, my)
    }
    // Each grabbed edge is first kept minSize from the opposite edge, then clamped to the image
    // border, and the border clamp comes last. Example: left 100, right 300, minSize 24, dx 250
    // gives min(350, 276) = 276.
    return Rect(
        left = if (edges.left) (rect.left + dx).coerceAtMost(rect.right - minSize).coerceAtLeast(0f) else rect.left,
        top = if (edges.top) (rect.top + dy).coerceAtMost(rect.bottom - minSize).coerceAtLeast(0f) else rect.top,
        right = if (edges.right) (rect.right + dx).coerceAtLeast(rect.left + minSize).coerceAtMost(width.toFloat()) else rect.right,
        bottom = if (edges.bottom) (rect.bottom + dy).coerceAtLeast(rect.top + minSize).coerceAtMost(height.toFloat()) else rect.bottom,
    )
}

/** [bitmap] turned by [degrees] (negative: to the left); a quarter turn swaps width and height. */
internal fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap =
    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)

/** [bitmap] mirrored left to right ([horizontal]) or top to bottom. */
internal fun flipBitmap(bitmap: Bitmap, horizontal: Boolean): Bitmap {
    // A scale of -1 on one axis mirrors the image, and createBitmap writes the result into a new
    // bitmap of the same size.
    val matrix = Matrix().apply { if (horizontal) postScale(-1f, 1f) else postScale(1f, -1f) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/** The part of [bitmap] under [rect] (image pixels, rounded to whole pixels). */
internal fun cropBitmap(bitmap: Bitmap, rect: Rect): Bitmap {
    // Rounding can push an edge onto or past the border. So left and top are kept inside the
    // bitmap, and width and height are kept between 1 and what remains. Example: on a 1000-wide
    // bitmap, left 999.6 rounds to 1000, clamps to 999, and the width becomes 1.
    val left = rect.left.roundToInt().coerceIn(0, bitmap.width - 1)
    val top = rect.top.roundToInt().coerceIn(0, bitmap.height - 1)
    val width = rect.width.roundToInt().coerceIn(1, bitmap.width - left)
    val height = rect.height.roundToInt().coerceIn(1, bitmap.height - top)
    return Bitmap.createBitmap(bitmap, left, top, width, height)
}

/**
 * The crop screen for the image at [imageUri]: loads it, then shows [CropScreen] for the bitmap.
 * [onCropped] receives a content Uri of the cropped image; [onDismiss] leaves without a crop.
 */
@Composable
fun CropScreen(
    imageUri: Uri,
    onCropped: (Uri) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Decodes on the IO dispatcher and restarts when imageUri changes. The value stays null while
    // loading, and also when no stream or no decoded bitmap comes back; in both cases the spinner
    // below stays up.
    val bitmap by produceState<Bitmap?>(null, imageUri) {
        value = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }
        }
    }
    // Copied into a local val so it can be smart cast to non-null, which a delegated property does
    // not allow.
    val loaded = bitmap
    if (loaded != null) {
        CropScreen(bitmap = loaded, onCropped = onCropped, onDismiss = onDismiss, modifier = modifier)
    } else {
        Box(modifier.fillMaxSize().background(BackgroundDark), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = PrimaryColor)
        }
    }
}

/**
 * The crop screen for [bitmap]: a ratio or free crop rectangle over the image, rotate and flip;
 * confirming saves the cropped image to the cache and calls [onCropped] with its content Uri.
 * Leaving after a change asks first whether to discard it.
 */
@Composable
fun CropScreen(
    bitmap: Bitmap,
    onCropped: (Uri) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // working, transformed, selected and cropRect are keyed on bitmap, so a new input bitmap
    // resets them all. The tab, the dialog flag and the box size are kept.
    var working by remember(bitmap) { mutableStateOf(bitmap) }
    var transformed by remember(bitmap) { mutableStateOf(false) }
    var selected by remember(bitmap) { mutableStateOf(cropRatioItems.first()) }
    // The first item is the free ratio, so the crop starts on the whole image.
    var cropRect by remember(bitmap) { mutableStateOf(cropRectFor(cropRatioItems.first(), bitmap.width, bitmap.height)) }
    var tab by remember { mutableIntStateOf(0) }
    var showDiscard by remember { mutableStateOf(false) }
    // Kept as a MutableState rather than read with by, because the object itself is passed to
    // SaveCroppedImage.
    val isCropping = remember { mutableStateOf(false) }
    var boxSize by remember { mutableStateOf(IntSize.Zero) }

    // A change is any rotation or flip, or any rectangle other than the whole working image.
    // Picking a fixed ratio counts as a change on its own. Going back to free restores the whole
    // image and clears the change if nothing was turned or flipped.
    val hasChanges = transformed || cropRect != Rect(0f, 0f, working.width.toFloat(), working.height.toFloat())
    // Shared by the system back and the close icon, so both ask first whenever there is a change.
    val close = { if (hasChanges) showDiscard = true else onDismiss() }
    // After a turn the old rectangle no longer matches the bitmap's size, so it is rebuilt for the
    // selected ratio. Example: a 4000 x 3000 image turned right becomes 3000 x 4000, and a 16:9
    // selection is recomputed on that size.
    val transform = { next: Bitmap ->
        working = next
        cropRect = cropRectFor(selected, next.width, next.height)
        transformed = true
    }
    BackHandler(onBack = close)

    // The image is drawn to fit the box, centred; these map image pixels to the box and back.
    val scale = if (boxSize.width == 0 || boxSize.height == 0) 1f
    else min(boxSize.width / working.width.toFloat(), boxSize.height / working.height.toFloat())
    // Before the first layout the box size is zero, so scale falls back to 1 and is never 0.
    // Example: box 1000 x 1000, image 4000 x 3000 gives scale = min(0.25, 0.333) = 0.25, a drawn
    // size of 1000 x 750 and origin (0, 125).
    val origin = Offset((boxSize.width - working.width * scale) / 2f, (boxSize.height - working.height * scale) / 2f)

    Column(modifier.fillMaxSize().background(BackgroundDark)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = close, content = ComposableSingletonsCropRatioBottomSheetKt.lambda_1 as (@Composable () -> Unit))
            Spacer(Modifier.weight(1f))
            // The flag is set first so the button disables at once. The cut is taken from the
            // working bitmap and rectangle at tap time on the main thread. Only the save runs in
            // the coroutine, which also receives the flag.
            IconButton(
                onClick = {
                    isCropping.value = true
                    val cropped = cropBitmap(working, cropRect)
                    scope.launch { SaveCroppedImage(onCropped, context, cropped, isCropping)(this) }
                },
                enabled = !isCropping.value,
            ) {
                Icon(Icons.Default.Check, contentDescription = stringResource(R.string.cd_done), tint = Color.White)
            }
        }

        // onSizeChanged comes after the padding, so it records the inner area that the Image and
        // the Canvas both fill. Scale and origin therefore match what is drawn.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp).onSizeChanged { boxSize = it },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = working.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            Canvas(
                Modifier.fillMaxSize().pointerInput(working, selected, boxSize) {
                    // Edges are chosen once when a drag starts and kept for the rest of that drag.
                    var edges = CropEdges(false, false, false, false)
                    // A 24 dp grab distance in image pixels, so it feels the same at any zoom. It
                    // also serves as the minimum crop size. Example: at density 3 and scale 0.25
                    // it is 72 / 0.25 = 288 image pixels.
                    val slop = 24.dp.toPx() / scale
                    // Touches arrive in box pixels. Subtracting origin and dividing by scale gives
                    // image pixels: with origin (0, 125) and scale 0.25, a touch at (500, 500) is
                    // image point (2000, 1500). Drag amounts are divided by scale the same way.
                    detectDragGestures(
                        onDragStart = { start ->
                            edges = cropEdgesAt(cropRect, (start - origin) / scale, slop, !selected.fixRatio)
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            cropRect = dragCropRect(cropRect, edges, amount.x / scale, amount.y / scale, working.width, working.height, slop)
                        },
                    )
                }
            ) {
                // The reverse of the touch mapping: image pixels times scale plus origin gives box
                // pixels for drawing.
                val shown = Rect(origin + cropRect.topLeft * scale, Size(cropRect.width * scale, cropRect.height * scale))
                // ClipOp.Difference dims everything outside the rectangle and leaves its inside
                // clear.
                clipRect(shown.left, shown.top, shown.right, shown.bottom, ClipOp.Difference) {
                    drawRect(Color.Black.copy(alpha = 0.55f))
                }
                drawRect(Color.White, shown.topLeft, shown.size, style = Stroke(width = 2.dp.toPx()))
                // Corner handles are drawn centred on each corner for every ratio, even though
                // only the free ratio resizes.
                val handle = 10.dp.toPx()
                listOf(shown.topLeft, shown.topRight, shown.bottomLeft, shown.bottomRight).forEach { corner ->
                    drawRect(Color.White, corner - Offset(handle / 2, handle / 2), Size(handle, handle))
                }
            }
            // Shown over the image while the cropped bitmap is being saved.
            if (isCropping.value) CircularProgressIndicator(color = PrimaryColor)
        }

        TabRow(selectedTabIndex = tab, containerColor = BackgroundDark, contentColor = Color.White) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.crop_tab_crop)) })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.crop_tab_rotate)) })
        }
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 12.dp, horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Picking a ratio rebuilds the rectangle from scratch, dropping any earlier move or
            // resize.
            if (tab == 0) {
                cropRatioItems.forEach { item ->
                    CropOption(
                        icon = item.icon,
                        label = item.numericLabel ?: stringResource(item.nameRes),
                        selected = item == selected,
                        onClick = {
                            selected = item
                            cropRect = cropRectFor(item, working.width, working.height)
                        },
                    )
                }
            } else {
                // Each action works on the current working bitmap, so turns and flips add up. For
                // example, two right turns make a half turn.
                CropOption(Icons.Default.Rotate90DegreesCcw, stringResource(R.string.crop_rotate_left)) { transform(rotateBitmap(working, -90f)) }
                CropOption(Icons.Default.Rotate90DegreesCw, stringResource(R.string.crop_rotate_right)) { transform(rotateBitmap(working, 90f)) }
                CropOption(Icons.Default.Flip, stringResource(R.string.crop_rotate_horizontal)) { transform(flipBitmap(working, horizontal = true)) }
                // The same Flip icon, turned 90 degrees, stands for the vertical flip.
                CropOption(Icons.Default.Flip, stringResource(R.string.crop_rotate_vertical), iconRotation = 90f) { transform(flipBitmap(working, horizontal = false)) }
            }
        }
    }

    // Only the confirm button leaves, through onDismiss. The dismiss button and a tap outside just
    // close the dialog.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            confirmButton = {
                TextButton(onClick = { showDiscard = false; onDismiss() }, content = ComposableSingletonsCropRatioBottomSheetKt.lambda_2)
            },
            dismissButton = {
                TextButton(onClick = { showDiscard = false }, content = ComposableSingletonsCropRatioBottomSheetKt.lambda_3)
            },
            title = ComposableSingletonsCropRatioBottomSheetKt.lambda_4 as (@Composable () -> Unit),
            text = ComposableSingletonsCropRatioBottomSheetKt.lambda_5 as (@Composable () -> Unit),
        )
    }
}

/** One entry of the bottom row: an icon over its label, highlighted when [selected]. */
@Composable
private fun CropOption(
    icon: ImageVector,
    label: String,
    selected: Boolean = false,
    iconRotation: Float = 0f,
    onClick: () -> Unit,
) {
    // Selection changes only the tint. The rotate actions never pass selected, so they are never
    // highlighted.
    val tint = if (selected) PrimaryColor else Color.White
    Column(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(24.dp).rotate(iconRotation))
        Text(label, color = tint, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

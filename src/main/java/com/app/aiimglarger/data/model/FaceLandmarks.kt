package com.app.aiimglarger.data.model

import android.graphics.PointF
import android.graphics.RectF

/**
 * Face landmark contours and pupil positions of a detected face.
 */
data class FaceLandmarks(
    val leftEye: List<PointF>? = null,              // Left eye contour
    val rightEye: List<PointF>? = null,             // Right eye contour
    val leftEyebrow: List<PointF>? = null,          // Left eyebrow contour
    val rightEyebrow: List<PointF>? = null,         // Right eyebrow contour
    val outerLips: List<PointF>? = null,            // Outer lips contour
    val innerLips: List<PointF>? = null,            // Inner lips contour
    val noseCrest: List<PointF>? = null,            // Nose bridge
    val noseBottomCrest: List<PointF>? = null,      // Nose tip bottom
    val faceContour: List<PointF>? = null,          // Face outline
    val leftPupil: PointF? = null,                  // Left pupil center
    val rightPupil: PointF? = null                  // Right pupil center
) {
    /**
     * Get the center of the left eye (using pupil if available, otherwise contour center).
     */
    val leftEyeCenter: PointF?
        get() = leftPupil ?: centerOf(leftEye)
    
    /**
     * Get the center of the right eye (using pupil if available, otherwise contour center).
     */
    val rightEyeCenter: PointF?
        get() = rightPupil ?: centerOf(rightEye)
    
    /**
     * Get the center of the left eyebrow.
     */
    val leftBrowCenter: PointF?
        get() = centerOf(leftEyebrow)
    
    /**
     * Get the center of the right eyebrow.
     */
    val rightBrowCenter: PointF?
        get() = centerOf(rightEyebrow)
    
    /**
     * Get the center of the outer lips contour.
     */
    val lipsCenter: PointF?
        get() = centerOf(outerLips)
    
    /**
     * Get the bounding box of the left eye contour.
     */
    val leftEyeBounds: RectF?
        get() = boundsOf(leftEye)
    
    /**
     * Get the bounding box of the right eye contour.
     */
    val rightEyeBounds: RectF?
        get() = boundsOf(rightEye)
    
    /**
     * Get the bounding box of the left eyebrow.
     */
    val leftBrowBounds: RectF?
        get() = boundsOf(leftEyebrow)
    
    /**
     * Get the bounding box of the right eyebrow.
     */
    val rightBrowBounds: RectF?
        get() = boundsOf(rightEyebrow)
    
    /**
     * Get the bounding box of the outer lips contour.
     */
    val lipsBounds: RectF?
        get() = boundsOf(outerLips)
    
    /**
     * Mean of all contour points, not the midpoint of the extremes, so densely sampled stretches
     * pull the centre toward them; e.g. (0,0),(2,0),(10,0) gives (4,0). Null or empty input yields
     * null, which the eye getters use to fall back or give up.
     */
    private fun centerOf(points: List<PointF>?): PointF? {
        if (points.isNullOrEmpty()) return null
        // Averaging runs in Double before narrowing back to Float, so summing many pixel
        // coordinates loses less precision.
        val avgX = points.map { it.x }.average().toFloat()
        val avgY = points.map { it.y }.average().toFloat()
        return PointF(avgX, avgY)
    }
    
    /**
     * Axis-aligned box of the contour; a single point yields a zero-size rect at that point, and
     * null or empty input yields null.
     */
    private fun boundsOf(points: List<PointF>?): RectF? {
        if (points.isNullOrEmpty()) return null
        // Screen coordinates grow downward, so the smallest y is the top edge; e.g. points
        // (3,8),(7,2) give left 3, top 2, right 7, bottom 8.
        val left = points.minOf { it.x }
        val right = points.maxOf { it.x }
        val top = points.minOf { it.y }
        val bottom = points.maxOf { it.y }
        return RectF(left, top, right, bottom)
    }
}

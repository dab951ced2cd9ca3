/*
 * Finds one face in a bitmap with MediaPipe's face landmarker and turns its landmarks into
 * FaceData in normalized 0..1 coordinates. The landmarker is built once in init. If it could not
 * be built, finds no face, or detection throws, detectFaces returns a fixed synthetic face
 * instead, so every path returns a one-element list. Detection runs on the Default dispatcher.
 * convertLandmarksToFaceData uses the companion's index lists, through getPoints, to pick out eye,
 * brow, lip and oval points.
 */
package com.app.aiimglarger.domain.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import com.app.aiimglarger.data.model.FaceData
import com.app.aiimglarger.data.model.FaceLandmarks
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class FaceDetectionService @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "FaceDetectionService"
        /**
         * Read only when the returned landmark list is longer than this index; otherwise the pupil
         * is null.
         */
        private const val LEFT_PUPIL_INDEX = 468  // MediaPipe 虹膜左中心
        private const val RIGHT_PUPIL_INDEX = 473 // MediaPipe 虹膜右中心

        // MediaPipe Face Landmarks 標準索引
        private val LEFT_EYE_INDICES = listOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163, 7)
        private val RIGHT_EYE_INDICES = listOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381, 382)
        private val LEFT_EYEBROW_INDICES = listOf(70, 63, 105, 66, 107, 55, 65, 52, 53, 46)
        private val RIGHT_EYEBROW_INDICES = listOf(300, 293, 334, 296, 336, 285, 295, 282, 283, 276)
        private val LIPS_OUTER_INDICES = listOf(61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 185, 40, 39, 37, 0, 267, 269, 270, 409)
        private val LIPS_INNER_INDICES = listOf(78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 191, 80, 81, 82, 13, 312, 311, 310, 415)
        private val FACE_OVAL_INDICES = listOf(10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109)
    }

    /**
     * Stays null when model loading fails in init, and detectFaces then uses the synthetic face;
     * it is never reassigned after init.
     */
    private var faceLandmarker: FaceLandmarker? = null

    init {
        try {
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath("face_landmarker.task")
                .build()

            val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.IMAGE) // 使用 IMAGE 模式
                .setNumFaces(1) // 只偵測一張臉
                .setMinFaceDetectionConfidence(0.5f)
                .setMinFacePresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .build()

            // Any exception here is caught below, so the singleton is still built, just without a
            // landmarker.
            faceLandmarker = FaceLandmarker.createFromOptions(context, options)
            Log.d(TAG, "✅ MediaPipe Face Landmarker 初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ MediaPipe初始化失败: ${e.message}")
        }
    }

    suspend fun detectFaces(bitmap: Bitmap): List<FaceData> = withContext(Dispatchers.Default) {
        try {
            Log.d(TAG, "开始人脸检测: ${bitmap.width}x${bitmap.height}, config=${bitmap.config}")

            // 確保 Bitmap 為 ARGB_8888
            val safeBitmap = if (bitmap.config != Bitmap.Config.ARGB_8888) {
                Log.w(TAG, "Bitmap 格式为 ${bitmap.config}，转换为 ARGB_8888")
                // The copy is created immutable (false), which is enough because the pixels are
                // only read for detection.
                bitmap.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                bitmap
            }
            
            if (faceLandmarker == null) {
                Log.w(TAG, "MediaPipe未初始化，使用简单检测")
                return@withContext listOf(detectFacesSimple(safeBitmap))
            }

            val mpImage = BitmapImageBuilder(safeBitmap).build()
            // In IMAGE running mode, detect is a synchronous call on this single image.
            val results = faceLandmarker!!.detect(mpImage)

            Log.d(TAG, "检测完成，faceLandmarks数量: ${results.faceLandmarks().size}")

            if (results.faceLandmarks().isEmpty()) {
                Log.w(TAG, "⚠️ MediaPipe未检测到人脸")
                return@withContext listOf(detectFacesSimple(safeBitmap))
            }

            val faceLandmarksList = results.faceLandmarks()[0]
            listOf(convertLandmarksToFaceData(faceLandmarksList, safeBitmap.width.toFloat(), safeBitmap.height.toFloat()))
        } catch (e: Exception) {
            Log.e(TAG, "人脸检测异常: ${e.message}", e)
            // Uses the original bitmap because safeBitmap is scoped inside the try block.
            return@withContext listOf(detectFacesSimple(bitmap))
        }
    }

    private fun convertLandmarksToFaceData(
        landmarksList: List<NormalizedLandmark>,
        imgWidth: Float,
        imgHeight: Float
    ): FaceData {
        // 计算包围盒
        val allX = landmarksList.map { it.x() }
        val allY = landmarksList.map { it.y() }
        // The box stays in normalized units, not pixels. An empty landmark list gives (0,0,1,1),
        // the whole image.
        val boundingBox = RectF(
            allX.minOrNull() ?: 0f,
            allY.minOrNull() ?: 0f,
            allX.maxOrNull() ?: 1f,
            allY.maxOrNull() ?: 1f
        )

        // 提取虹膜中心点
        val leftPupil = if (LEFT_PUPIL_INDEX < landmarksList.size) {
            val lm = landmarksList[LEFT_PUPIL_INDEX]
            PointF(lm.x(), lm.y())
        } else null

        val rightPupil = if (RIGHT_PUPIL_INDEX < landmarksList.size) {
            val lm = landmarksList[RIGHT_PUPIL_INDEX]
            PointF(lm.x(), lm.y())
        } else null

        val faceLandmarks = FaceLandmarks(
            leftEye = getPoints(landmarksList, LEFT_EYE_INDICES),
            rightEye = getPoints(landmarksList, RIGHT_EYE_INDICES),
            leftEyebrow = getPoints(landmarksList, LEFT_EYEBROW_INDICES),
            rightEyebrow = getPoints(landmarksList, RIGHT_EYEBROW_INDICES),
            outerLips = getPoints(landmarksList, LIPS_OUTER_INDICES),
            innerLips = getPoints(landmarksList, LIPS_INNER_INDICES),
            faceContour = getPoints(landmarksList, FACE_OVAL_INDICES),
            leftPupil = leftPupil,
            rightPupil = rightPupil
        )

        // Fixed confidence of 1.0, not a model score; the synthetic face uses 0.7, so callers can
        // tell the two apart.
        return FaceData(boundingBox, faceLandmarks, 1.0f)
    }

    private fun getPoints(landmarks: List<NormalizedLandmark>, indices: List<Int>): List<PointF> {
        // getOrNull with mapNotNull drops indices past the list end, so a group can come back
        // shorter than its index list. For example, a 468-point result still fills every group,
        // since the highest group index is 466, but both pupils become null because they need
        // indices 468 and 473.
        return indices.mapNotNull { index ->
            landmarks.getOrNull(index)?.let {
                PointF(it.x(), it.y())
            }
        }
    }

    /**
     * Builds the same hard-coded face whatever the bitmap contains; innerLips and faceContour are
     * not passed, so FaceLandmarks' defaults apply.
     */
    private fun detectFacesSimple(bitmap: Bitmap): FaceData {
        // 模擬一個人臉 (歸一化座標)
        val leftEyeCenter = PointF(0.38f, 0.42f)
        val rightEyeCenter = PointF(0.62f, 0.42f)
        val mouthCenter = PointF(0.5f, 0.65f)
        // The rectangle covers 60% of the width and 70% of the height, centred horizontally.
        val faceRect = RectF(0.2f, 0.15f, 0.8f, 0.85f)

        // 簡單的眼部輪廓模擬
        val leftEyeContour = eyeContour(leftEyeCenter)
        val rightEyeContour = eyeContour(rightEyeCenter)
        val leftEyebrow = listOf(PointF(0.34f, 0.38f), PointF(0.38f, 0.37f), PointF(0.42f, 0.38f))
        val rightEyebrow = listOf(PointF(0.58f, 0.38f), PointF(0.62f, 0.37f), PointF(0.66f, 0.38f))
        val mouthContour = lipsContour(mouthCenter)

        val landmarks = FaceLandmarks(
            leftEye = leftEyeContour,
            rightEye = rightEyeContour,
            leftEyebrow = leftEyebrow,
            rightEyebrow = rightEyebrow,
            outerLips = mouthContour,
            leftPupil = leftEyeCenter,
            rightPupil = rightEyeCenter
        )

        return FaceData(faceRect, landmarks, 0.7f)
    }

    private fun eyeContour(center: PointF): List<PointF> {
        val points = mutableListOf<PointF>()
        for (i in 0 until 16) {
            // 16 evenly spaced angles trace an ellipse with half-width 0.04 and half-height 0.02.
            // For the left eye at (0.38, 0.42), i=0 gives (0.42, 0.42) and i=4 gives (0.38, 0.44).
            val angle = (i * 2 * Math.PI / 16).toFloat()
            points.add(PointF(
                center.x + Math.cos(angle.toDouble()).toFloat() * 0.04f,
                center.y + Math.sin(angle.toDouble()).toFloat() * 0.02f
            ))
        }
        return points
    }

    private fun lipsContour(center: PointF): List<PointF> {
        // Eight points go round the mouth: left corner, upper left, upper middle, upper right,
        // right corner, then the lower half back. With y growing downward, minus y is the upper
        // lip. For the centre (0.5, 0.65), the corners fall at x 0.42 and 0.58.
        return listOf(
            PointF(center.x - 0.08f, center.y),
            PointF(center.x - 0.04f, center.y - 0.03f),
            PointF(center.x, center.y - 0.015f),
            PointF(center.x + 0.04f, center.y - 0.03f),
            PointF(center.x + 0.08f, center.y),
            PointF(center.x + 0.04f, center.y + 0.03f),
            PointF(center.x, center.y + 0.015f),
            PointF(center.x - 0.04f, center.y + 0.03f)
        )
    }
}

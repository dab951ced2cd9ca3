package com.app.aiimglarger.presentation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.os.BundleCompat
import com.apkmanager.dialog.abror
import com.app.aiimglarger.data.billing.AppInitializer
import com.app.aiimglarger.presentation.navigation.AppNavigation
import com.app.aiimglarger.presentation.navigation.Screen
import com.app.aiimglarger.presentation.theme.AiEnlargerTheme
import com.app.aiimglarger.util.ImagePickerHelper
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    companion object {
        const val EXTRA_START_ROUTE = "extra_start_route"
        private const val KEY_IMAGE_REQUEST_OUT = "image_request_out"
        private const val KEY_HELD_IMAGE_ANSWER = "held_image_answer"
    }

    @Inject
    lateinit var appInitializer: AppInitializer

    @Inject
    lateinit var imagePickerHelper: ImagePickerHelper

    private var selectedImageUri: Uri? = null

    // URI-based picker launchers (modern approach)
    private var onImageSelectedCallback: ((Uri?) -> Unit)? = null

    // Saved with the activity: a screen asking again after the activity was recreated while the
    // picker or camera was open waits for the request still out, or takes the answer that came
    // while no callback was set (empty when cancelled), so the image is neither lost nor asked
    // for twice.
    private var imageRequestOut = false
    private var heldImageAnswer: ArrayList<Uri>? = null

    /**
     * Launchers are registered as property initializers so registration happens before the
     * activity is started, as the Activity Result API requires.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        uri?.let {
            selectedImageUri = it
        }
        // The callback stays set after use, so a later result with no new request goes to the
        // last caller's handler; a cancelled pick answers null.
        answerImage(uri)
    }

    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success: Boolean ->
        if (success) {
            // TakePicture only reports success, so the URI is read back from the helper that
            // created it in takePicture.
            val cameraUri = imagePickerHelper.getLastCameraUri()
            cameraUri?.let {
                selectedImageUri = it
            }
            answerImage(cameraUri)
        } else {
            answerImage(null)
        }
    }

    // Multiple images callback, and the caller's limit on how many it takes
    private var onMultipleImagesSelectedCallback: ((List<Uri>) -> Unit)? = null
    private var maxMultipleImages = 10

    private val pickMultipleImagesLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10)
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            onMultipleImagesSelectedCallback?.invoke(uris.take(maxMultipleImages))
        }
    }

    // Legacy SAF picker for pre-Android 13 devices
    private val legacyPickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let {
                selectedImageUri = it
            }
            answerImage(result.data?.data)
        } else {
            answerImage(null)
        }
    }

    // Legacy picker for multiple images on pre-Android 13
    private val legacyPickMultipleImagesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val clipData = result.data?.clipData
            if (clipData != null) {
                val uris = mutableListOf<Uri>()
                // Items beyond the caller's limit (at most ten, the photo picker limit) are dropped;
                // null URIs are skipped.
                for (i in 0 until minOf(clipData.itemCount, maxMultipleImages)) {
                    clipData.getItemAt(i)?.uri?.let { uris.add(it) }
                }
                if (uris.isNotEmpty()) {
                    onMultipleImagesSelectedCallback?.invoke(uris)
                }
            } else {
                // Single item selected on older devices
                result.data?.data?.let {
                    onMultipleImagesSelectedCallback?.invoke(listOf(it))
                }
            }
        }
    }

    /**
     * Hands a single-image answer (null when cancelled) to the callback, or holds it while none is
     * set.
     */
    private fun answerImage(uri: Uri?) {
        imageRequestOut = false
        val callback = onImageSelectedCallback
        if (callback != null) {
            callback(uri)
        } else {
            heldImageAnswer = arrayListOf<Uri>().apply { uri?.let { add(it) } }
        }
    }

    /** True when a screen asking again gets the held answer or waits for the request still out. */
    private fun resumeImageRequest(onSelected: (Uri?) -> Unit): Boolean {
        val held = heldImageAnswer ?: return imageRequestOut
        heldImageAnswer = null
        onSelected(held.firstOrNull())
        return true
    }

    /**
     * Only one pending single-image callback is kept; a second call before the result arrives
     * replaces the first and waits for that result.
     */
    fun pickImage(onSelected: (Uri?) -> Unit) {
        onImageSelectedCallback = onSelected
        if (resumeImageRequest(onSelected)) return

        // Android 13 and later use the system photo picker, which needs no storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Use modern Photo Picker on Android 13+
            pickImageLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        } else {
            // Use SAF on older devices
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                // Multiple selection is turned off explicitly so the result arrives in data rather
                // than clipData.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            legacyPickImageLauncher.launch(intent)
        }
        imageRequestOut = true
    }

    /**
     * The camera result reuses the single-image callback, so pickImage and takePicture overwrite
     * each other's handler.
     */
    fun takePicture(onSelected: (Uri?) -> Unit) {
        onImageSelectedCallback = onSelected
        if (resumeImageRequest(onSelected)) return
        // The camera writes into this URI; the launcher's result callback fetches it back from the
        // helper.
        val uri = imagePickerHelper.createTempCameraUri()
        takePictureLauncher.launch(uri)
        imageRequestOut = true
    }

    /**
     * Pick multiple images (up to maxImages, at most 10) from gallery
     */
    fun pickMultipleImages(maxImages: Int = 10, onSelected: (List<Uri>) -> Unit) {
        onMultipleImagesSelectedCallback = onSelected
        maxMultipleImages = maxImages.coerceAtMost(10)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickMultipleImagesLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        } else {
            // ACTION_PICK on the MediaStore images collection limits the legacy choice to gallery
            // images.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            legacyPickMultipleImagesLauncher.launch(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, so it comes before any framework setup of the activity.
        abror.sD(this)
        super.onCreate(savedInstanceState)
        imageRequestOut = savedInstanceState?.getBoolean(KEY_IMAGE_REQUEST_OUT) == true
        heldImageAnswer = savedInstanceState?.let {
            BundleCompat.getParcelableArrayList(it, KEY_HELD_IMAGE_ANSWER, Uri::class.java)
        }
        enableEdgeToEdge()

        // Start route may be passed in by the launching screen
        val startRoute = intent?.getStringExtra(EXTRA_START_ROUTE) ?: Screen.Main.route

        setContent {
            AiEnlargerTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The picker lambdas pass through to activity methods, because the launchers
                    // must belong to the activity.
                    AppNavigation(
                        startDestination = startRoute,
                        imagePickerHelper = imagePickerHelper,
                        onPickImage = { callback -> pickImage(callback) },
                        onTakePicture = { callback -> takePicture(callback) },
                        onPickMultipleImages = { callback -> pickMultipleImages(onSelected = callback) }
                    )
                }
            }
        }

        // Initialize app
        window.decorView.post {
            appInitializer.initialize()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_IMAGE_REQUEST_OUT, imageRequestOut)
        outState.putParcelableArrayList(KEY_HELD_IMAGE_ANSWER, heldImageAnswer)
    }
}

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
    }

    @Inject
    lateinit var appInitializer: AppInitializer

    @Inject
    lateinit var imagePickerHelper: ImagePickerHelper

    private var selectedImageUri: Uri? = null

    // URI-based picker launchers (modern approach)
    private var onImageSelectedCallback: ((Uri) -> Unit)? = null

    /**
     * Launchers are registered as property initializers so registration happens before the
     * activity is started, as the Activity Result API requires.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        uri?.let {
            selectedImageUri = it
            // The callback stays set after use, so a later result with no new request goes to the
            // last caller's handler.
            onImageSelectedCallback?.invoke(it)
        }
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
                onImageSelectedCallback?.invoke(it)
            }
        }
    }

    // Multiple images callback
    private var onMultipleImagesSelectedCallback: ((List<Uri>) -> Unit)? = null

    private val pickMultipleImagesLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10)
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            onMultipleImagesSelectedCallback?.invoke(uris)
        }
    }

    // Legacy SAF picker for pre-Android 13 devices
    private val legacyPickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let {
                selectedImageUri = it
                onImageSelectedCallback?.invoke(it)
            }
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
                // Items beyond the tenth are dropped to match the photo picker limit of ten; null
                // URIs are skipped.
                for (i in 0 until minOf(clipData.itemCount, 10)) {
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
     * Only one pending single-image callback is kept; a second call before the result arrives
     * replaces the first.
     */
    fun pickImage(onSelected: (Uri) -> Unit) {
        onImageSelectedCallback = onSelected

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
    }

    /**
     * The camera result reuses the single-image callback, so pickImage and takePicture overwrite
     * each other's handler.
     */
    fun takePicture(onSelected: (Uri) -> Unit) {
        onImageSelectedCallback = onSelected
        // The camera writes into this URI; the launcher's result callback fetches it back from the
        // helper.
        val uri = imagePickerHelper.createTempCameraUri()
        takePictureLauncher.launch(uri)
    }

    /**
     * Pick multiple images (up to 10) from gallery
     */
    fun pickMultipleImages(maxImages: Int = 10, onSelected: (List<Uri>) -> Unit) {
        onMultipleImagesSelectedCallback = onSelected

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
}

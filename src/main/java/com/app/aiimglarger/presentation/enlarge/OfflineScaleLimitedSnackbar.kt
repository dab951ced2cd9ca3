package com.app.aiimglarger.presentation.enlarge

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ScaleOption
import kotlinx.coroutines.CoroutineScope

/** Tells the user the offline scale is limited, naming the recommended scale. */
internal class OfflineScaleLimitedSnackbar(
    val snackbarHostState: SnackbarHostState,
    val context: Context,
    val recommendedOfflineScale: ScaleOption
) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { snackbarHostState.showSnackbar(context.getString(R.string.snack_offline_scale_limited, recommendedOfflineScale.displayName)) } }

/*
 * Content for a watch-ad button that shows either a small spinner or the watch-ad label, chosen
 * from two flags passed in at construction. The flags are fixed for each instance, so a different
 * ad state needs a new instance.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R

internal class WatchAdButtonContent(
    private val isAdLoading: Boolean,
    private val isAdAvailable: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Spinner while an ad is still loading and none is ready yet
        if (isAdLoading && !isAdAvailable) {
            // A 16dp spinner with a 2dp stroke, sized to sit inside the button row.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            // Also shown when an ad is ready while loading is still flagged; for example,
            // isAdLoading true and isAdAvailable true gives this label.
            Text(
                text = stringResource(id = R.string.btn_watch_ad)
            )
        }
    }
}

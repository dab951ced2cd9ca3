/*
 * Wraps a back-navigation callback as a composable arrow icon button that callers draw by invoking
 * the instance.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Back button shown in the beauty screen's top bar.
internal class BeautyBackButton(private val handleBackPressed: () -> Unit) {
	@Composable
	operator fun invoke() {
		// Keyed on the callback, so the click lambda is rebuilt only when a different callback
		// instance is passed.
		val onClick = remember(handleBackPressed) { { handleBackPressed.invoke() } }
		IconButton(
			onClick = onClick,
			content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
		)
	}
}

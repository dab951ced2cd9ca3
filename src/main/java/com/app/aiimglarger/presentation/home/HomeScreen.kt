/*
 * Renders the home screen as a scrolling list: a featured card first, then one card per photo AI
 * type taken from Constants.PHOTO_AI_TYPES, except ALL. Each FeatureCard maps its PhotoAIType to a
 * localized title, an icon and a description, and reports taps through its onClick callback.
 * HomeScreen wires that callback to HomeViewModel.selectFeature with the tapped type, so selection
 * is handled by the view model, not by these composables.
 */
package com.app.aiimglarger.presentation.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.BlurOff
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.FaceRetouchingNatural
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.util.Constants

@Composable
fun HomeScreen(
    onNavigate: (String) -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    // The scaffold's insets are applied first and the 16 dp padding second, so the content keeps
    // its own margin inside whatever space the scaffold reserves.
    Scaffold(topBar = {}) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                FeaturedFeatureCard()
            }
            // Keeps the order of Constants.PHOTO_AI_TYPES; for example, a list of ENLARGER, ALL,
            // UPSCALE yields two cards, ENLARGER then UPSCALE.
            val features = Constants.PHOTO_AI_TYPES.filter { it != PhotoAIType.ALL }
            // Cards are keyed by position, since items is called without a key.
            items(features) { feature ->
                FeatureCard(type = feature) {
                    // Passes the type captured for this row, so each card reports its own feature.
                    viewModel.selectFeature(feature)
                }
            }
        }
    }
}

/**
 * Shows one feature as a fixed-height, clickable card with an icon, a title and a short
 * description.
 */
@Composable
fun FeatureCard(type: PhotoAIType, onClick: () -> Unit) {
    // This is used as an expression over an enum with no else branch, so adding a PhotoAIType
    // constant fails to compile until a title is added here; the description when below works the
    // same way.
    val localizeTitle = when (type) {
        PhotoAIType.ENLARGER -> stringResource(R.string.type_enlarger)
        PhotoAIType.BATCH_UPSCALE -> stringResource(R.string.type_batch_upscale)
        PhotoAIType.UPSCALE -> stringResource(R.string.type_upscale)
        PhotoAIType.RETOUCH -> stringResource(R.string.type_retouch)
        PhotoAIType.ENHANCE -> stringResource(R.string.type_enhance)
        PhotoAIType.SHARPEN -> stringResource(R.string.type_sharpen)
        PhotoAIType.FILTER -> stringResource(R.string.type_filter)
        PhotoAIType.ALL -> stringResource(R.string.type_all)
    }
    // The card is fixed at 100 dp, so the title is capped at one line and the description at two,
    // with ellipsis, to keep long translations from overflowing it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike the title and description, this falls back to a generic image icon, so
            // FILTER, ALL and any new type still get an icon without a compile error.
            val icon = when (type) {
                PhotoAIType.ENLARGER -> Icons.Default.ZoomIn
                PhotoAIType.BATCH_UPSCALE -> Icons.Default.CollectionsBookmark
                PhotoAIType.UPSCALE -> Icons.Default.HighQuality
                PhotoAIType.RETOUCH -> Icons.Default.FaceRetouchingNatural
                PhotoAIType.ENHANCE -> Icons.Default.AutoFixHigh
                PhotoAIType.SHARPEN -> Icons.Default.BlurOff
                else -> Icons.Default.Image
            }

            // Reuses the localized title as the content description, so screen readers announce
            // the feature name.
            Icon(
                imageVector = icon,
                contentDescription = localizeTitle,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.width(16.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    localizeTitle,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                val desc = when (type) {
                    PhotoAIType.ENLARGER -> stringResource(R.string.feature_desc_enlarge_image)
                    PhotoAIType.BATCH_UPSCALE -> stringResource(R.string.feature_desc_batch_upscale)
                    PhotoAIType.UPSCALE -> stringResource(R.string.home_card_desc_enlarge_upscale)
                    PhotoAIType.RETOUCH -> stringResource(R.string.feature_desc_face_retouch)
                    PhotoAIType.ENHANCE -> stringResource(R.string.home_card_desc_image_enhancement)
                    // SHARPEN shares the ENHANCE description text.
                    PhotoAIType.SHARPEN -> stringResource(R.string.home_card_desc_image_enhancement)
                    PhotoAIType.FILTER -> stringResource(R.string.feature_desc_photo_effects)
                    // ALL produces no description; HomeScreen filters ALL out, so this branch only
                    // matters for other callers.
                    PhotoAIType.ALL -> ""
                }
                Text(
                    text = desc,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

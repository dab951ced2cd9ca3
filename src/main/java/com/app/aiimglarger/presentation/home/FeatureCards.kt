/*
 * Draws feature entries as full-width cards, each with an icon, a one-line title and a two-line
 * description over a gradient. FeaturedFeatureCard and FeatureCard both delegate to the private
 * GradientCard. FeaturedFeatureCard fixes its texts, icon and gradient and passes no click
 * handler. FeatureCard takes all of these from a Feature and passes its onClick through unchanged.
 */
package com.app.aiimglarger.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R
import com.app.aiimglarger.presentation.theme.Gradients

/**
 * The highlighted first card of the home list: the enlarge feature on the brand gradient.
 */
@Composable
fun FeaturedFeatureCard() {
    // A null onClick makes GradientCard use the Card overload without a click, so this card does
    // not respond to taps.
    GradientCard(
        title = stringResource(R.string.home_card_title_enlarge_upscale),
        description = stringResource(R.string.home_card_desc_enlarge_upscale),
        icon = Icons.Default.ZoomIn,
        gradient = Gradients.PrimaryBlueGradient,
        onClick = null
    )
}

/**
 * A feature entry drawn on its own gradient; a tap hands control to onClick.
 */
@Composable
fun FeatureCard(feature: Feature, onClick: () -> Unit) {
    GradientCard(
        title = stringResource(feature.titleRes),
        description = stringResource(feature.descriptionRes),
        icon = feature.icon,
        gradient = feature.gradient,
        onClick = onClick
    )
}

/**
 * The row is built once as a lambda, so both Card branches show the same layout. Only whether
 * onClick is null decides if the card responds to taps.
 */
@Composable
private fun GradientCard(
    title: String,
    description: String,
    icon: ImageVector,
    gradient: Brush,
    onClick: (() -> Unit)?
) {
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(gradient)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title doubles as the icon's content description, so accessibility services
            // announce the icon with the card's title.
            Icon(icon, contentDescription = title, tint = Color.White, modifier = Modifier.size(40.dp))
            Spacer(Modifier.width(16.dp))
            Column {
                Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                // The description shows at most two lines and ends with an ellipsis when cut. The
                // title is held to one line and is clipped with the default overflow, without an
                // ellipsis.
                Text(
                    description,
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    // The onClick overload of Card is the clickable one. The other branch gives a plain card with
    // no ripple and no button semantics.
    if (onClick != null) Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) { content() }
    else Card(modifier = Modifier.fillMaxWidth()) { content() }
}

/*
 * Renders one grid cell: the Feature at index goes to FeatureCard, and its click callback forwards
 * that feature's route to onNavigate.
 */
package com.app.aiimglarger.presentation.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class FeatureGridItemContent(
  private val items: List<Feature>,
  private val onNavigate: (String) -> Unit,
) {
  @Composable
  operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
      ) {
        // index must lie inside items, or this lookup throws.
        val feature = items[index]
        FeatureCard(
          feature,
          { onNavigate(feature.route) },
        )
      }
}

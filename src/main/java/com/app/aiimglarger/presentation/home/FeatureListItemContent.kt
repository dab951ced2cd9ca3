/*
 * Renders one list row: the PhotoAIType at index goes to FeatureCard, and a click records it
 * through viewModel.selectFeature, so selectedFeature then holds that type.
 */
package com.app.aiimglarger.presentation.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.app.aiimglarger.data.model.PhotoAIType

class FeatureListItemContent(
  private val items: List<PhotoAIType>,
  private val viewModel: HomeViewModel,
) {
  @Composable
  operator fun invoke(
        scope: LazyItemScope,
        index: Int,
      ) {
        val type = items[index]
        FeatureCard(
          type,
          { viewModel.selectFeature(type) },
        )
      }
}

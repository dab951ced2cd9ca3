/*
 * Adapts an item-based span function to the grid's index-based form: each call looks up
 * items[index] and passes the same scope through unchanged.
 */
package com.app.aiimglarger.presentation.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class FeatureGridItemSpan(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) ->  GridItemSpan {
  override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
      ):  GridItemSpan = span(scope, items[index])
}

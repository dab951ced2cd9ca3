/*
 * Turns an item-level key function into an index-based one. An index outside items throws.
 */
package com.app.aiimglarger.presentation.batch

import com.app.aiimglarger.data.model.BatchImageItem

/**
 * Standard key lookup helper.
 */
class BatchItemKey(
  private val key: Function1<Any?, Any>,
  private val items: List<BatchImageItem>
): Function1<Int, Any> {
  override fun invoke(index: Int) = key(items[index])
}

/*
 * Turns an item-level content-type function into an index-based one through items[index], so an
 * index out of range throws.
 */
package com.app.aiimglarger.presentation.batch

import com.app.aiimglarger.data.model.BatchImageItem

/**
 * Standard content type lookup helper.
 */
class BatchItemContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<BatchImageItem>
): Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType(items[index])
}

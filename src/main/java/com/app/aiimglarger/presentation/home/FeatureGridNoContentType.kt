package com.app.aiimglarger.presentation.home

// Default content type: every item maps to null.
object FeatureGridNoContentType : (Any?) -> Nothing? {
  /**
   * Returning null gives all grid items the same content type.
   */
  override fun invoke(item: Any?): Nothing?  = null
}

package com.app.aiimglarger.presentation.home

// Default content type: every item maps to null.
object FeatureListNoContentType : (Any?) -> Nothing? {
  /**
   * Null content type puts every item in one shared reuse pool.
   */
  override fun invoke(item: Any?): Nothing?  = null
}

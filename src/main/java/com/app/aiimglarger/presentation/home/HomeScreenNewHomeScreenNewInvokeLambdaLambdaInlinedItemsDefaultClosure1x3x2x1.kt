package com.app.aiimglarger.presentation.home

// Default content type: every item maps to null.
object HomeScreenNewHomeScreenNewInvokeLambdaLambdaInlinedItemsDefaultClosure1x3x2x1 : (Any?) -> Nothing? {
  /**
   * Returning null gives all grid items the same content type.
   */
  override fun invoke(item: Any?): Nothing?  = null
}

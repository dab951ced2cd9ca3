package com.app.aiimglarger.presentation.batch

/**
 * Lambda that always returns null.
 */
object BatchItemNoContentType: Function1<Any?, Nothing?> {
    /**
     * Returning null for every item leaves all items without a content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}

package com.app.aiimglarger.presentation.history

import com.app.aiimglarger.data.model.PhotoAIType

// Default content type of the filter tab items: none.
object FilterTabNoContentType : Function1<Pair<PhotoAIType?, Int>, Nothing?> {
    /**
     * A null content type puts all filter tabs into a single type for reuse.
     */
    override fun invoke(filter: Pair<PhotoAIType?, Int>): Nothing? = null
}

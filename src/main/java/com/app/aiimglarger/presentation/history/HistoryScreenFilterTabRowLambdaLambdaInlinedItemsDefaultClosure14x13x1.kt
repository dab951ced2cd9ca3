package com.app.aiimglarger.presentation.history

import com.app.aiimglarger.data.model.PhotoAIType

// Default content type of the filter tab items: none.
object HistoryScreenFilterTabRowLambdaLambdaInlinedItemsDefaultClosure14x13x1 : Function1<Pair<PhotoAIType?, Int>, Nothing?> {
    /**
     * A null content type puts all filter tabs into a single type for reuse.
     */
    override fun invoke(p1: Pair<PhotoAIType?, Int>): Nothing? = null
}

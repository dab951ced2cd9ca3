/*
 * Maps a list index to the lazy-list key that the given function computes for the filter tab at
 * that index.
 */
package com.app.aiimglarger.presentation.history

import com.app.aiimglarger.data.model.PhotoAIType

class FilterTabKey(
    private val key: Function1<Pair<PhotoAIType?, Int>, Any>,
    private val items: List<Pair<PhotoAIType?, Int>>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}

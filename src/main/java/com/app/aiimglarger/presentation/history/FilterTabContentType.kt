/*
 * Maps a list index to the content type that the given function computes for the filter tab at
 * that index.
 */
package com.app.aiimglarger.presentation.history

import com.app.aiimglarger.data.model.PhotoAIType

class FilterTabContentType(
    private val contentType: Function1<Pair<PhotoAIType?, Int>, Any?>,
    private val items: List<Pair<PhotoAIType?, Int>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}

/*
 * Maps a list index to a content type by passing the item at that index to contentType.
 */
package com.app.aiimglarger.presentation.main

import kotlin.jvm.internal.Lambda

class HomeCardListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}

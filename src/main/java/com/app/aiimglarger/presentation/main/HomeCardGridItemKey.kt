/*
 * Maps a grid index to an item key by passing the item at that index to key.
 */
package com.app.aiimglarger.presentation.main

import kotlin.jvm.internal.Lambda

class HomeCardGridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(it: Int): Any? = key(items[it])
}

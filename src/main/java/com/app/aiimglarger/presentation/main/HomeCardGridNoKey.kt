/*
 * Key function that returns null for any item it is given.
 */
package com.app.aiimglarger.presentation.main

import kotlin.jvm.internal.Lambda

object HomeCardGridNoKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

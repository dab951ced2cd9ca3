/*
 * Offline and online model choices, each tied to a label string resource.
 */
package com.app.aiimglarger.data.model

import androidx.annotation.StringRes
import com.app.aiimglarger.R

enum class ModelType(@StringRes val labelRes: Int) {
    OFFLINE(R.string.model_type_offline),
    ONLINE(R.string.model_type_online),
}

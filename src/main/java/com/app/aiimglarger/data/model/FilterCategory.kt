/*
 * Enumerates filter categories, each pairing a raw text label with a string resource id;
 * fromString maps label text back to a constant.
 */
package com.app.aiimglarger.data.model

import com.app.aiimglarger.R

/**
 * Filter categories for organization
 */
enum class FilterCategory(val rawValue: String, val stringResId: Int) {
    ALL("All", R.string.filter_cat_all),
    BASIC("Basic", R.string.filter_cat_basic),
    PORTRAIT("Portrait", R.string.filter_cat_portrait),
    FILM("Film", R.string.filter_cat_film),
    CINEMATIC("Cinematic", R.string.filter_cat_cinematic),
    DETAIL("Detail", R.string.filter_cat_detail),
    MONOCHROME("Monochrome", R.string.filter_cat_monochrome),
    INSTAGRAM("Instagram", R.string.filter_cat_instagram);
    
    companion object {
        fun fromString(value: String): FilterCategory {
            // Matching ignores case, so "film" yields FILM; unknown text falls back to ALL instead
            // of null.
            return values().find { it.rawValue.equals(value, ignoreCase = true) } ?: ALL
        }
    }
}

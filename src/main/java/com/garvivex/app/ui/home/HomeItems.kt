package com.garvivex.app.ui.home

import com.garvivex.app.data.model.ApiResponse
import com.garvivex.app.data.model.Movie

/** Joins items and coming-soon entries of a successful response, keeping the first of each subjectId. */
fun ApiResponse?.mergeItems(): List<Movie> {
    // A null response, non-zero code or missing data yields an empty list.
    if (this == null || code != 0 || data == null) return emptyList()
    // Items come first, so an item wins over a coming-soon entry sharing its subjectId.
    val list = (data.items ?: emptyList()) + (data.comingSoon ?: emptyList())
    return list.distinctBy { it.subjectId }
}

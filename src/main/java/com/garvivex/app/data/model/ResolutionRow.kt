/*
 * Has the same fields as ResolutionInfo; ResolutionsData holds a list of these rows.
 */
package com.garvivex.app.data.model

data class ResolutionRow(
    val resolution: Int,
    val label: String,
    val totalEpisode: Int = 0
)

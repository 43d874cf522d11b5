/*
 * Pairs a title with a list of Movie items; tabId and genre default to null, so callers may leave
 * them out.
 */
package com.garvivex.app.data.model

data class SectionData(
    val title: String,
    val list: List<Movie>,
    val tabId: Int? = null,
    val genre: String? = null
)

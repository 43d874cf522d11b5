/*
 * Holds one page of Movie items, with an optional comingSoon list and hasMore flag.
 */
package com.garvivex.app.data.model

data class PagedData(
    val items: List<Movie>?,
    val comingSoon: List<Movie>? = null,
    val hasMore: Boolean? = null
)

/*
 * Holds one search result entry: only subjectId and title are required; isSeries defaults to
 * false, and subjectType and vjname default to null.
 */
package com.garvivex.app.data.model

data class UgMovie(
    val subjectId: String,
    val title: String,
    val releaseDate: String?,
    val genre: String?,
    val cover: String?,
    val isSeries: Boolean? = false,
    val subjectType: Int? = null,
    val vjname: String? = null
)

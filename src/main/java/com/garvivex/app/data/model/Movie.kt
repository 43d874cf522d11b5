/*
 * Holds one title. When they are not passed, subjectType and description default to null and
 * alternateIds to an empty list.
 */
package com.garvivex.app.data.model

data class Movie(
    val subjectId: String,
    val subjectType: Int? = null,
    val title: String,
    val releaseDate: String?,
    val duration: String?,
    val genre: String?,
    val description: String? = null,
    val cover: Cover?,
    val alternateIds: List<String> = emptyList()
)

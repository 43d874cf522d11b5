/*
 * Describes one download to fetch; season, episode, poster and direct URL default to null.
 */
package com.garvivex.app.download

data class DownloadRequest(
    val title: String,
    val subjectId: String,
    val resolution: Int,
    val season: Int? = null,
    val episode: Int? = null,
    val posterUrl: String? = null,
    val directUrl: String? = null
)

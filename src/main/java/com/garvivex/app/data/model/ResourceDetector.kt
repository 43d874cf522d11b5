/*
 * Holds one resource's id, episode count, link and source; any of them may be null.
 */
package com.garvivex.app.data.model

data class ResourceDetector(
    val resourceId: String?,
    val totalEpisode: Int?,
    val resourceLink: String?,
    val source: String?
)

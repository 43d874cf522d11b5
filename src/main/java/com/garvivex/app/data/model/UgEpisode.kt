/*
 * Describes one episode by a required subjectId and title, with nullable vjname, Cover, streamUrl
 * and isUgandan.
 */
package com.garvivex.app.data.model

data class UgEpisode(
    val subjectId: String,
    val title: String,
    val vjname: String?,
    val cover: Cover?,
    val streamUrl: String?,
    val isUgandan: Boolean?
)

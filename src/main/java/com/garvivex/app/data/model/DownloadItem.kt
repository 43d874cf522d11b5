package com.garvivex.app.data.model

/**
 * A movie download as DownloadSheet queues it; id is "<subjectId>_m_<resolution>".
 */
data class DownloadItem(
    val id: String,
    val movieId: Long,
    val quality: String,
    val language: String,
    val fileName: String,
    val status: String,
    val progress: Float,
    val title: String,
    val posterUrl: String?,
    val addedMs: Long,
    val resolution: Int
)

/*
 * Immutable snapshot of one download's progress and status, kept together with the request that
 * started it.
 */
package com.garvivex.app.download

data class ActiveDownload(
    val req: DownloadRequest,
    val fileName: String,
    val title: String,
    val posterUrl: String?,
    val progress: Float,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val status: DownloadStatus,
    val error: String? = null
)

/*
 * Starts a download for a single UG episode and reports failure with a toast.
 */
package com.garvivex.app.ui.detail

import android.content.Context
import android.widget.Toast
import com.garvivex.app.data.model.UgEpisode
import com.garvivex.app.download.CineDownloadManager
import com.garvivex.app.download.DownloadRequest

/** Downloads one UG episode; UG titles come in one 720p quality. An inline http URL is used as is. */
suspend fun downloadEpisode(context: Context, episode: UgEpisode) {
    // directUrl is set only when streamUrl starts with "http", which also covers https; otherwise
    // it is null. Success is silent, and on failure the exception message appears in a long toast.
    CineDownloadManager.download(
        context,
        DownloadRequest(
            title = episode.title,
            subjectId = episode.subjectId,
            resolution = 720,
            posterUrl = episode.cover?.url,
            directUrl = episode.streamUrl?.takeIf { it.startsWith("http") },
        ),
    ).onFailure { Toast.makeText(context, "Error: ${it.message}", Toast.LENGTH_LONG).show() }
}

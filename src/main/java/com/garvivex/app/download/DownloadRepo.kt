/*
 * Turns a queued DownloadItem into a request for CineDownloadManager.
 */
package com.garvivex.app.download

import android.content.Context
import com.garvivex.app.data.model.DownloadItem

object DownloadRepo {
    /** Starts the item's movie download at its resolution; throws if it cannot start. */
    suspend fun enqueue(ctx: Context, item: DownloadItem) {
        // The subject id is the part of item.id before "_m_", so "123_m_720" gives "123"; an id
        // without "_m_" is used whole. getOrThrow() rethrows the failure held in the returned
        // Result.
        CineDownloadManager.download(
            ctx,
            DownloadRequest(
                title = item.title,
                subjectId = item.id.substringBefore("_m_"),
                resolution = item.resolution,
                posterUrl = item.posterUrl,
            ),
        ).getOrThrow()
    }
}

/*
 * Turns a chosen download scope into a list of (season, episode) pairs and queues them all with a
 * single CineDownloadManager.downloadBulk call. It then shows a toast with the number queued. The
 * private helper raises the busy flag before building the list and lowers it after calling
 * onDismiss. startScopedDownload is the public entry and passes no-op lambdas for both callbacks.
 */
package com.garvivex.app.download

import android.content.Context
import android.widget.Toast

// ── Private coroutine helpers run from the download buttons' onClick ──
private suspend fun queueBulkDownloads(
    epsThisSeason    : Int,
    totalSeasons     : Int,
    context          : Context,
    title            : String,
    subjectId        : String,
    posterUrl        : String?,
    onDismiss        : () -> Unit,
    downloading      : (Boolean) -> Unit,
    scopeMode        : String,
    chosenSeason     : Int,
    chosenEp         : Int,
    totalEpForRes    : Int,
    avgEpsPerSeason  : Int,
    chosenResolution : Int,
) {
    downloading(true)
    // "episode" gives one pair, and "season" gives episodes 1..epsThisSeason of chosenSeason. Any
    // other mode spreads totalEpForRes over all seasons, and if totalSeasons is 0 the range is
    // empty and no pairs are built.
    val episodes: List<Pair<Int, Int>> = when (scopeMode) {
        "episode" -> listOf(chosenSeason to chosenEp)
        "season"  -> (1..epsThisSeason).map { chosenSeason to it }
        else      -> (1..totalSeasons).flatMap { se ->
            val count = if (se == totalSeasons)
                // Earlier seasons each get avgEpsPerSeason and the last season takes the
                // remainder. For example, 30 episodes over 3 seasons at 12 gives 12, 12 and 30 -
                // 24 = 6. A zero or negative remainder is raised to 1.
                maxOf(1, totalEpForRes - (totalSeasons - 1) * avgEpsPerSeason)
            else avgEpsPerSeason
            (1..count).map { se to it }
        }
    }
    val queued = CineDownloadManager.downloadBulk(
        context          = context,
        title            = title,
        subjectId        = subjectId,
        resolution       = chosenResolution,
        posterUrl        = posterUrl,
        episodes         = episodes,
    )
    // queued is whatever count downloadBulk returns, so the toast reports what the manager
    // accepted.
    Toast.makeText(context, "$queued download(s) queued — check notification bar", Toast.LENGTH_LONG).show()
    onDismiss()
    downloading(false)
}

// DownloadSheet's scope step: builds the (season, episode) pairs through queueBulkDownloads; the
// sheet itself handles its busy flag and dismissal.
suspend fun startScopedDownload(
    ctx: Context, title: String, subjectId: String, posterUrl: String?,
    scopeMode: String, selSeason: Int, selEpisode: Int, totalEpForRes: Int, avgPerSeason: Int,
    selectedResolution: Int, totalSeasons: Int, epsThisSeason: Int,
) = queueBulkDownloads(
    epsThisSeason, totalSeasons, ctx, title, subjectId, posterUrl, {}, {},
    scopeMode, selSeason, selEpisode, totalEpForRes, avgPerSeason, selectedResolution,
)

package com.garvivex.app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.app.NotificationCompat
import com.garvivex.app.data.api.RetrofitClient
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads movies/episodes by streaming the resolved URL directly to disk,
 * with resume support via HTTP Range requests.
 */
object CineDownloadManager {

    const val CHANNEL_ID = "picamovies_downloads"

    private val _activeDownloads = MutableStateFlow<Map<String, ActiveDownload>>(emptyMap())
    val activeDownloads: StateFlow<Map<String, ActiveDownload>> = _activeDownloads

    // filename → running Job
    private val activeJobs = ConcurrentHashMap<String, Job>()

    private val downloadClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
    }

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is only created when missing, so settings the user changed on it are
            // kept.
            if (nm.getNotificationChannel(CHANNEL_ID) == null)
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "PicaMovies Downloads", NotificationManager.IMPORTANCE_LOW)
                )
        }
    }

    fun getFileName(req: DownloadRequest): String {
        // Keeps only letters of any script (with their marks), digits, space, dot, underscore and
        // hyphen, trimmed and cut to 60 chars. For example, "Spider-Man: Home" with season 1,
        // episode 3 at 720 becomes "Spider-Man Home S01E03 720p.mp4".
        val safe = req.title.replace(Regex("[^\\p{L}\\p{M}0-9 ._-]"), "").trim().take(60)
        val epPart = buildString {
            req.season?.let  { append(" S${it.toString().padStart(2,'0')}") }
            req.episode?.let { append("E${it.toString().padStart(2,'0')}") }
        }
        return "$safe$epPart ${req.resolution}p.mp4"
    }

    /**
     * Resolves the direct CDN/stream URL for a request.
     *
     * Priority:
     *   1. req.directUrl                                     → use immediately
     *   2. Legacy subjectId (neither "ug_" nor "ugep_")      → getStreamUrl
     *   3. UG episode subjectId "ugep_…"                     → getUgStreamUrl
     *   4. UG subjectId "ug_…" + episode specified           → episode from movie detail
     *   5. UG subjectId "ug_…" (movie, no episode)           → getUgStreamUrl
     */
    private suspend fun resolveStreamUrl(req: DownloadRequest): String {
        // If the caller already knows the direct URL, use it without any API call
        req.directUrl?.let { return it }

        // Fallback API resolution
        val sid = req.subjectId

        if (!sid.startsWith("ug_") && !sid.startsWith("ugep_")) {
            // Prefers the link with the requested resolution and falls back to the first link.
            val resp  = RetrofitClient.apiService.getStreamUrl(sid, req.resolution)
            val links = resp.data?.list
            return links?.firstOrNull { it.resolution == req.resolution }?.resourceLink
                ?: links?.firstOrNull()?.resourceLink
                ?: error("No stream URL found for '${req.title}'")
        }

        Log.d("CineDL", "Resolving UG stream: ${req.subjectId}, ep=${req.episode}")
        if (sid.startsWith("ugep_")) {
            // Episode ids are sent without their "ugep_" prefix.
            val epId = sid.removePrefix("ugep_")
            val resp = RetrofitClient.ugApiService.getUgStreamUrl("ug_0", epId)
            return resp.data?.streamUrl ?: error("No stream URL for UG episode '${req.title}'")
        }
        if (req.episode != null) {
            val detail = RetrofitClient.ugApiService.getUgMovieDetail(sid)
            val episodes = detail.data?.episodes
            // Episodes are 1-based. Episode 0 or a number past the list end fails with an error.
            val epEntry = episodes?.getOrNull(req.episode - 1)
                ?: error("Episode ${req.episode} not found in '${req.title}'")
            // Use the server-provided URL directly if available
            val inline = epEntry.streamUrl
            // An inline URL is used only if it starts with "http". Otherwise the stream is
            // resolved by the episode's own id.
            if (!inline.isNullOrBlank() && inline.startsWith("http")) {
                Log.d("CineDL", "Using inline UG episode URL: $inline")
                return inline
            }
            // Otherwise resolve the stream by the episode's own id
            val epId = epEntry.subjectId.removePrefix("ugep_")
            val resp = RetrofitClient.ugApiService.getUgStreamUrl("ug_0", epId)
            return resp.data?.streamUrl ?: error("No stream URL for UG episode '${req.title}' ep${req.episode}")
        } else {
            val resp = RetrofitClient.ugApiService.getUgStreamUrl(sid, null)
            return resp.data?.streamUrl ?: error("No stream URL for UG movie '${req.title}'")
        }
    }

    /**
     * Starts a streaming download unless one for the same file is already running.
     * Resolves the stream URL and writes it to disk in a background job.
     */
    suspend fun download(context: Context, req: DownloadRequest): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val fileName = getFileName(req)
                // Requests that map to the same file name are deduplicated. A second call while
                // one is running returns success without starting anything.
                if (activeJobs[fileName]?.isActive == true) return@runCatching

                val streamUrl = resolveStreamUrl(req)

                Log.d("CineDL", "Starting download '$fileName' → $streamUrl")

                // Start the download foreground service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(Intent(context, DownloadService::class.java))
                } else {
                    context.startService(Intent(context, DownloadService::class.java))
                }

                // Started only once registered: streamToFile stops at once when activeJobs lacks it.
                val job = GlobalScope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
                    streamToFile(
                        context  = context,
                        streamUrl= streamUrl,
                        fileName = fileName,
                        req      = req,
                    )
                }
                // A call that passed the check above while this one resolved its URL may have
                // registered its job meanwhile; then this one starts nothing.
                if (activeJobs.compute(fileName) { _, old -> if (old?.isCompleted == false) old else job } !== job) return@runCatching
                job.start()
            }
        }

    /** Pause a download — cancel the streaming job and mark it as paused. */
    fun pause(fileName: String) {
        activeJobs[fileName]?.cancel()
        activeJobs.remove(fileName)
        _activeDownloads.update { map ->
            map[fileName]?.let { map + (fileName to it.copy(status = DownloadStatus.PAUSED)) } ?: map
        }
    }

    /** Resume a paused or failed download. */
    fun resume(context: Context, fileName: String) {
        // resume() goes back through download(), which resolves the URL afresh. The transfer then
        // continues from the file's current length.
        val item = _activeDownloads.value[fileName] ?: return
        if (item.status != DownloadStatus.PAUSED && item.status != DownloadStatus.FAILED) return
        GlobalScope.launch(Dispatchers.IO) { download(context, item.req) }
    }

    /** Cancel a download and remove it from the queue. */
    fun cancelAndRemove(fileName: String) {
        activeJobs[fileName]?.cancel()
        activeJobs.remove(fileName)
        // The partial file stays on disk, so a later download of the same request resumes from it.
        _activeDownloads.update { map -> map - fileName }
    }

    /** Cancel all active downloads and clear the queue. */
    fun cancelAll() {
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()
        _activeDownloads.update { emptyMap() }
    }

    private fun isActive(fileName: String): Boolean = activeJobs[fileName]?.isActive == true

    // ── Stream a URL directly to disk ─────────────────────────────────────────────

    private suspend fun streamToFile(
        context:   Context,
        streamUrl: String,
        fileName:  String,
        req:       DownloadRequest,
    ) {
        ensureChannel(context)
        val nm      = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same file name always reuses one notification, so later updates replace earlier
        // ones.
        val notifId = fileName.hashCode()
        val notif   = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(fileName)
            .setContentText("Downloading…")
            .setOngoing(true)

        // Falls back to internal storage when external storage is unavailable.
        val destDir  = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: context.filesDir.resolve("Movies")
        val picaDir  = destDir.resolve("PicaMovies").also { it.mkdirs() }
        val destFile = File(picaDir, fileName)

        // Seeds the first state with the bytes already saved, so a resumed item shows its size at
        // once.
        var downloaded = if (destFile.exists()) destFile.length() else 0L

        // Mark as downloading immediately
        _activeDownloads.update { map ->
            map + (fileName to ActiveDownload(
                req = req, fileName = fileName, title = req.title, posterUrl = req.posterUrl,
                progress = 0f,
                downloadedBytes = downloaded, totalBytes = 0L,
                status = DownloadStatus.DOWNLOADING,
            ))
        }

        // Errors are retried up to maxRetries times, except HTTP 403/404 which fail at once.
        val maxRetries = 15
        var retryCount = 0

        while (retryCount <= maxRetries) {
            try {
                // The job counts as running only while activeJobs holds an active Job under this
                // name. pause() and cancelAndRemove() stop the transfer by removing it, and this
                // check catches that here and on every chunk.
                if (!isActive(fileName)) throw CancellationException("Paused by user")

                // Resume from where we left off
                val localSize = if (destFile.exists()) destFile.length() else 0L
                downloaded = localSize

                val requestBuilder = Request.Builder()
                    .url(streamUrl)
                    .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36")

                // Every host except b-cdn.net gets the Referer header.
                if (!streamUrl.contains("b-cdn.net")) {
                    requestBuilder.addHeader("Referer", "https://streamhost.example/")
                }

                if (localSize > 0) requestBuilder.addHeader("Range", "bytes=$localSize-")

                downloadClient.newCall(requestBuilder.build()).execute().use { resp ->
                    // A Range from the end of the file gets 416: the file is already complete.
                    if (resp.code == 416 && localSize > 0) return@use
                    val partial = resp.code == 206
                    if (resp.code != 200 && !partial) throw IllegalStateException("HTTP ${resp.code}")
                    // A 200 reply to a Range request carries the whole file. Resetting the count
                    // here pairs with opening the file without append, which truncates it so the
                    // bytes are not written twice.
                    if (!partial && localSize > 0) downloaded = 0L // server doesn't support range, restart

                    val body        = resp.body ?: error("Empty response body")
                    // On a 206 the body holds only the rest, so the total adds the bytes already
                    // on disk. For example, 40 MB saved plus a 60 MB body gives 100 MB. A body length
                    // of zero or less (-1 when unknown) leaves progress at 0 and skips the
                    // notification bar.
                    val contentLen  = if (partial && body.contentLength() > 0) localSize + body.contentLength() else body.contentLength()
                    body.byteStream().use { input ->
                        FileOutputStream(destFile, partial).use { output ->
                        val buf     = ByteArray(8_192)
                        var read    = 0
                        var lastUi  = 0L

                        while (input.read(buf).also { read = it } != -1) {
                            if (!isActive(fileName)) throw CancellationException("Paused by user")
                            output.write(buf, 0, read)
                            downloaded += read

                            val now = System.currentTimeMillis()
                            // State and notification updates are throttled to one per 500 ms.
                            // lastUi starts at 0, so the first chunk always updates.
                            if (now - lastUi > 500L) {
                                // For example, 25 MB of 100 MB gives 0.25, shown as 25 on a 0–100
                                // bar.
                                val p = if (contentLen > 0) downloaded.toFloat() / contentLen else 0f
                                _activeDownloads.update { map ->
                                    map[fileName]?.let {
                                        map + (fileName to it.copy(progress = p, downloadedBytes = downloaded, totalBytes = contentLen))
                                    } ?: map
                                }
                                if (contentLen > 0) {
                                    nm.notify(notifId, notif
                                        .setProgress(100, (p * 100).toInt(), false)
                                        .setContentText("${downloaded / 1_048_576}MB / ${contentLen / 1_048_576}MB")
                                        .build())
                                }
                                lastUi = now
                            }
                        }
                        }
                    }
                }
                break // Successfully finished loop!
            } catch (e: CancellationException) {
                nm.notify(notifId, notif
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText("Download paused")
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .build())
                return
            } catch (e: Exception) {
                // HTTP 403 and 404 are matched on the message text thrown above and fail at once.
                // Other errors retry after 2 s, for up to 15 retries (16 attempts). Each attempt
                // re-reads the file length, so bytes written before a failure are kept.
                retryCount++
                if (retryCount <= maxRetries && 
                    e.message?.contains("HTTP 403") != true && 
                    e.message?.contains("HTTP 404") != true) {
                    delay(2000) // Wait before retry
                    continue
                }

                // FAILED keeps the request in the map so resume() can accept it.
                activeJobs.remove(fileName)
                _activeDownloads.update { map ->
                    map[fileName]?.let { map + (fileName to it.copy(status = DownloadStatus.FAILED, error = e.message)) } ?: map
                }
                nm.notify(notifId, notif
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentText("Download failed")
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .build())
                return
            }
        }

        // A finished download is dropped from the map rather than marked done.
        activeJobs.remove(fileName)
        _activeDownloads.update { it - fileName }

        // Store the poster URL keyed by the downloaded file's path
        val posterUrl = req.posterUrl
        if (posterUrl != null) {
            val prefs = context.getSharedPreferences("download_posters", Context.MODE_PRIVATE)
            prefs.edit().putString(destFile.absolutePath, posterUrl).apply()
        }

        nm.notify(notifId, notif
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentText("Download complete")
            .setProgress(0, 0, false)
            .setOngoing(false)
            .build())
    }

    // ── Bulk download ─────────────────────────────────────────────────────────────

    suspend fun downloadBulk(
        context:   Context,
        title:     String,
        subjectId: String,
        resolution:Int,
        posterUrl: String?,
        episodes:  List<Pair<Int, Int>>, // (season, episode)
    ): Int {
        // For UG subjects, pre-resolve the episode stream URLs from the detail fetched once
        val ugEpisodeDirectUrls: Map<Int, String?> = if (
            subjectId.startsWith("ug_") && episodes.isNotEmpty()
        ) {
            // A failed detail fetch becomes an empty map, and a failed per-episode lookup just
            // leaves that key out. Either way, download() then resolves those episodes itself.
            runCatching {
                val detail = RetrofitClient.ugApiService.getUgMovieDetail(subjectId)
                val epList = detail.data?.episodes ?: emptyList()
                buildMap {
                    epList.forEachIndexed { idx, ep ->
                        val epNum = idx + 1
                        if (!ep.streamUrl.isNullOrBlank() && ep.streamUrl.startsWith("http"))
                            put(epNum, ep.streamUrl)
                        else
                            runCatching {
                                val epId = ep.subjectId.removePrefix("ugep_")
                                val r = RetrofitClient.ugApiService.getUgStreamUrl("ug_0", epId)
                                r.data?.streamUrl?.let { put(epNum, it) }
                            }
                    }
                }
            }.getOrDefault(emptyMap())
        } else emptyMap()

        var ok = 0
        episodes.forEach { (season, episode) ->
            val directUrl = ugEpisodeDirectUrls[episode]
            download(context, DownloadRequest(
                title     = title,
                subjectId = subjectId,
                resolution= resolution,
                season    = season,
                episode   = episode,
                posterUrl = posterUrl,
                directUrl = directUrl,   // pre-resolved URL, if any
            )).onSuccess { ok++ }
        }
        // Counts requests that download() accepted, including ones skipped as already running. A
        // finished file is not required.
        return ok
    }
}

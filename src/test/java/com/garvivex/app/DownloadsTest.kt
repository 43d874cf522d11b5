/*
 * Starts downloads from the screens against the stub and checks the files on disk, the service and
 * notification, the Downloads tab, the local player route and deletion. openSheet walks from a
 * Home card to the detail screen's download sheet, and dlDir names the folder the files land in.
 * SlowHost is a loopback HTTP server that stops halfway through a plain request and answers a
 * Range request with the rest. That lets the pause test see a half file and the exact Range header
 * sent on resume. cancelAll after each test stops leftover transfers.
 */
package com.garvivex.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.garvivex.app.data.model.ResolutionRow
import com.garvivex.app.download.CineDownloadManager
import com.garvivex.app.download.DownloadRequest
import com.garvivex.app.download.DownloadService
import com.garvivex.app.download.DownloadSheet
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Movie and series downloads, the Downloads tab, playing a downloaded file and a UG episode's download, run from the screens against the stub. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    @After fun stop() = CineDownloadManager.cancelAll()

    @Test fun movieDownloadIsListedPlayedAndDeleted() {
        val a = launch<MainActivity>()
        a.openSheet("Neon Frontier")
        a.click("720p"); a.click("Download")
        val file = File(a.dlDir(), "Neon Frontier 720p.mp4")
        val stub = URL(Stub.site + "media/1004_720.mp4").readBytes()
        // Waits for both the full size and an empty active list, so the checks below run only once
        // the manager reports the transfer finished.
        waitUntil("the movie file") { file.length() == stub.size.toLong() && CineDownloadManager.activeDownloads.value.isEmpty() }
        assertArrayEquals(stub, file.readBytes())
        // nextStartedService returns the intent of the service the download started, which must be
        // DownloadService.
        assertEquals(DownloadService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
        assertTrue(shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Download complete" })
        a.onBackPressedDispatcher.onBackPressed(); a.waitFor("Downloads"); a.click("Downloads")
        a.waitFor("Neon Frontier 720p")
        assertTrue(a.shows("22 KB") && a.shows("Poster"))
        // The poster URL is stored in the "download_posters" preferences under the file's absolute
        // path.
        assertEquals(Stub.site + "img/1004.png", a.getSharedPreferences("download_posters", 0).getString(file.absolutePath, null))
        a.click("Play")
        val e = a.nav().currentBackStackEntry!!
        // Play on a downloaded row opens player_local with the file's uri and its name without
        // ".mp4".
        assertEquals("player_local?uri={uri}&title={title}", e.destination.route)
        assertEquals(Uri.fromFile(file).toString(), e.arguments!!.getString("uri"))
        assertEquals("Neon Frontier 720p", e.arguments!!.getString("title"))
        // Pops the player to return to the Downloads tab. Delete must remove the file and leave
        // the empty-list text.
        a.nav().popBackStack(); a.waitFor("Delete"); a.click("Delete")
        assertFalse(file.exists()); a.waitFor("No downloads yet")
    }

    @Test fun seasonDownloadQueuesEachEpisode() {
        val a = launch<MainActivity>()
        a.openSheet("Cedar Street")
        // Cedar Street has 10 episodes over 2 seasons, so Season 2 queues 5 files, S02E01 to
        // S02E05, which the toast count confirms.
        listOf("720p", "Continue", "Entire Season", "Season 2", "Download Season 2").forEach { a.click(it) }
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith("5 download(s) queued") == true }
        val want = (1..5).map { "Cedar Street S02E0$it 720p.mp4" }
        val names = { a.dlDir().list().orEmpty().sorted() }
        runCatching { waitUntil("the episode files") { names() == want } }
        assertEquals(want, names())
    }

    @Test fun ugEpisodeDownloadsFromItsRow() {
        val a = launch<MainActivity>()
        a.waitFor("Cedar Street")
        // Scrolls up to 30 times, 800 pixels each, stopping once the row is visible; if it never
        // appears, the click below fails.
        repeat(30) { if (!a.shows("Pearl of Africa")) a.scrollBy(800f) }
        a.click("Pearl of Africa"); a.waitFor("Episode 2"); a.click("Download Episode 2")
        val file = File(a.dlDir(), "Episode 2 720p.mp4")
        val stub = URL(Stub.site + "media/ugep_612_720.mp4").readBytes()
        waitUntil("the episode file") { file.length() == stub.size.toLong() && CineDownloadManager.activeDownloads.value.isEmpty() }
        assertArrayEquals(stub, file.readBytes())
    }

    /**
     * The body is 40,000 bytes of a repeating 0–250 pattern, so any byte written at the wrong
     * offset breaks the array comparison.
     */
    @Test fun pauseKeepsPartResumeByRangeCancelDrops() = SlowHost(ByteArray(40_000) { (it % 251).toByte() }).use { host ->
        val a = launch<MainActivity>()
        a.click("Downloads")
        fun start(t: String) = runBlocking { CineDownloadManager.download(a, DownloadRequest(t, "slow", 720, directUrl = host.url)).getOrThrow() }
        start("Slow One")
        val file = File(a.dlDir(), "Slow One 720p.mp4")
        // SlowHost sends exactly half, 20,000 bytes, and then holds the connection, so the row can
        // be paused mid-transfer.
        waitUntil("half the file") { file.length() == 20_000L && a.shows("Pause") }
        a.click("Pause"); a.waitFor("Resume")
        assertTrue(a.shows("Paused")); assertEquals(20_000L, file.length())
        a.click("Resume")
        waitUntil("the rest") { CineDownloadManager.activeDownloads.value.isEmpty() }
        // Only the resume carries a Range header, and it starts at the 20,000 bytes already on
        // disk.
        assertEquals(listOf("bytes=20000-"), host.ranges)
        assertArrayEquals(host.body, file.readBytes())
        start("Slow Two"); a.waitFor("Slow Two 720p.mp4"); a.click("Cancel")
        // Cancel must remove the row and its Cancel button, and leave no active download.
        waitUntil("the row to go") { !a.shows("Slow Two 720p.mp4") && !a.shows("Cancel") }
        assertTrue(CineDownloadManager.activeDownloads.value.isEmpty())
    }

    @Test fun failedMovieEnqueueKeepsSheetOpen() {
        // Hosts DownloadSheet alone in a plain activity for id 9999, which the stub answers with
        // not found; the trailing lambda is the sheet's close callback.
        val a = launchActivity(ComponentActivity::class.java, null)
        var closed = false
        a.setContent { DownloadSheet("Ghost Film", "9999", null, false, 0, 0, listOf(ResolutionRow(720, "720p"))) { closed = true } }
        idle(); a.click("Download")
        waitUntil("the error toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Error") == true }
        idle(); assertFalse(closed)
        // After the failure the Download button must still be enabled and clickable.
        assertTrue(a.nodes().any { it.labels() == listOf("Download") && SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config })
    }
}

/**
 * Uses the app's Movies external folder, or filesDir/Movies when that returns null, then the
 * PicaMovies subfolder.
 */
private fun Context.dlDir() = (getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir.resolve("Movies")).resolve("PicaMovies")

private fun Activity.openSheet(title: String) {
    waitFor(title); click(title)
    // The detail screen counts as open once Play shows and the "Downloads" tab label is absent.
    waitUntil("the detail") { shows("Play") && !shows("Downloads") }
    click("Download"); waitFor("Choose Quality")
}

/** A media host that sends half of [body] and holds the connection; a Range request gets the rest (206). */
private class SlowHost(val body: ByteArray) : Closeable {
    /**
     * Port 0 takes any free port, with a backlog of 50, bound to loopback only.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Holds every accepted socket so close can drop connections still parked in serve.
     */
    private val open = CopyOnWriteArrayList<Socket>()
    val ranges = CopyOnWriteArrayList<String>()
    val url = "http://127.0.0.1:${server.localPort}/slow.mp4"

    init {
        thread(isDaemon = true) {
            while (true) {
                // accept throws once the server is closed, which ends the loop.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                open += s; thread(isDaemon = true) { runCatching { serve(s) } }
            }
        }
    }

    private fun serve(s: Socket) {
        val r = s.getInputStream().bufferedReader()
        // Reads header lines up to the blank line and keeps the value of the first Range header,
        // ignoring case.
        val range = generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }
            .firstOrNull { it.startsWith("Range:", true) }?.substringAfter(":")?.trim()
        val out = s.getOutputStream()
        // Only the open-ended form is parsed: "bytes=20000-" gives 20000, and no Range gives 0.
        val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
        if (range != null) ranges += range
        // With 40,000 bytes from 20,000 this gives "bytes 20000-39999/40000".
        val head = if (range == null) "200 OK" else "206 Partial Content\r\nContent-Range: bytes $from-${body.size - 1}/${body.size}"
        out.write("HTTP/1.1 $head\r\nContent-Length: ${body.size - from}\r\nConnection: close\r\n\r\n".toByteArray())
        // A plain request promises the whole length but gets half; a Range request gets everything
        // from its offset.
        out.write(body, from, if (range == null) body.size / 2 else body.size - from); out.flush()
        // Blocking on read keeps the half-sent response open, and a Range answer closes at once.
        if (range == null) s.getInputStream().read() else s.close()
    }

    override fun close() { server.close(); open.forEach { it.close() } }
}

/*
 * Calls CineDownloadManager and startScopedDownload directly, without screens, and checks file
 * names, Range resume and the files a bulk download produces. The files land in dir, the same
 * Movies/PicaMovies folder the downloads use. Waits are wrapped in runCatching, so a timeout falls
 * through to an assertion that reports the real bytes or names. cancelAll runs after every test so
 * that no transfer carries over into the next one.
 */
package com.garvivex.app

import android.os.Environment
import com.garvivex.app.download.CineDownloadManager
import com.garvivex.app.download.DownloadRequest
import com.garvivex.app.download.startScopedDownload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

/** Download rules: file names, Range resume, the (season, episode) pairs of a bulk download. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Falls back to filesDir/Movies when getExternalFilesDir returns null, matching dlDir in
     * DownloadsTest.
     */
    private val dir = (ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: ctx.filesDir.resolve("Movies")).resolve("PicaMovies")

    @After fun stop() = CineDownloadManager.cancelAll()

    /**
     * Polls until the names with this prefix equal want and nothing is active, then returns the
     * names actually found for the caller's assertEquals.
     */
    private fun settle(want: List<String>, prefix: String): List<String> {
        val names = { dir.list().orEmpty().filter { it.startsWith(prefix) }.sorted() }
        runCatching { waitUntil("files of $prefix") { names() == want && CineDownloadManager.activeDownloads.value.isEmpty() } }
        return names()
    }

    @Test fun fileNames() {
        fun name(t: String, res: Int, s: Int? = null, e: Int? = null) = CineDownloadManager.getFileName(DownloadRequest(t, "1", res, s, e))
        // Punctuation such as ":" is dropped while "-" stays; a season and an episode become
        // S01E03.
        assertEquals("Spider-Man Home S01E03 720p.mp4", name("Spider-Man: Home", 720, 1, 3))
        // Apostrophes, brackets and "!" are removed, and the leading and trailing spaces are
        // trimmed.
        assertEquals("Oceans 11 2001 1080p.mp4", name(" Ocean's 11 (2001)! ", 1080))
        // A 70-character title is cut to 60; season 12 and episode 105 keep all their digits.
        assertEquals("A".repeat(60) + " S12E105 480p.mp4", name("A".repeat(70), 480, 12, 105))
        // Cyrillic letters are kept, and only the "!" is dropped.
        assertEquals("Брат 720p.mp4", name("Брат!", 720))
    }

    @Test fun resumeAppendsOn206AndRestartsOn200() {
        // A 206 keeps the bytes on disk (here a marker) and appends the rest; a 200 (the image
        // path ignores Range) rewrites the file whole.
        for ((t, path) in listOf("Range Media" to "media/1004_720.mp4", "Range Image" to "img/1004.png")) {
            val full = URL(Stub.site + path).readBytes()
            // Seeds the target with 100 bytes of 7s, so the download finds an existing partial
            // file under its own name.
            val file = File(dir.apply { mkdirs() }, "$t 720p.mp4").apply { writeBytes(ByteArray(100) { 7 }) }
            runBlocking { CineDownloadManager.download(ctx, DownloadRequest(t, "1004", 720, directUrl = Stub.site + path)).getOrThrow() }
            // Media path: the marker stays and bytes 100 onward are appended. Image path: the full
            // body replaces the marker.
            val want = if (path.startsWith("media")) ByteArray(100) { 7 } + full.copyOfRange(100, full.size) else full
            runCatching { waitUntil("$t") { file.length() == want.size.toLong() && CineDownloadManager.activeDownloads.value.isEmpty() } }
            assertArrayEquals(t, want, file.readBytes())
        }
        // Two calls at once, both past the running-job check while they resolve the stream (held
        // until both ask): one transfer appends the rest.
        val file = File(dir, "Twin Call 720p.mp4").apply { writeBytes(ByteArray(100) { 7 }) }
        val full = URL(Stub.site + "media/1004_720.mp4").readBytes()
        Hold("action=stream", 2).use {
            // Both calls run on Dispatchers.IO, so they overlap while the held stream request
            // waits for the second one.
            runBlocking { List(2) { async(Dispatchers.IO) { CineDownloadManager.download(ctx, DownloadRequest("Twin Call", "1004", 720)) } }.awaitAll() }
        }
        // A second transfer would append the tail again, so the exact length and content also show
        // that only one transfer ran.
        val want = ByteArray(100) { 7 } + full.copyOfRange(100, full.size)
        runCatching { waitUntil("one transfer") { file.length() == want.size.toLong() && CineDownloadManager.activeDownloads.value.isEmpty() } }
        assertArrayEquals(want, file.readBytes())
    }

    @Test fun bulkPairsSplitSeasons() {
        // (mode, seasons, total episodes, per season) → the files of the pairs queued; the last
        // season takes the remainder, at least 1; "episode" takes the chosen S02E03.
        val cases = listOf(
            Triple("all", listOf(3, 8, 3), listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2, 2 to 3, 3 to 1, 3 to 2)),
            Triple("all", listOf(2, 3, 4), listOf(1 to 1, 1 to 2, 1 to 3, 1 to 4, 2 to 1)),
            Triple("episode", listOf(3, 8, 3), listOf(2 to 3)),
        )
        // For example, case 1 is 2 seasons, 3 episodes and 4 per season. Season 1 gets E01–E04,
        // and the last season's remainder, 3 − 4 = −1, is raised to 1, giving S02E01.
        cases.forEachIndexed { i, (mode, n, pairs) ->
            val t = "Bulk$i"
            runBlocking { startScopedDownload(ctx, t, "2002", null, mode, 2, 3, n[1], n[2], 720, n[0], 3) }
            // A single "0" pad is enough here because every season and episode in these cases is
            // below 10.
            val want = pairs.map { (s, e) -> "$t S0${s}E0$e 720p.mp4" }
            assertEquals(want, settle(want, "$t "))
        }
    }
}

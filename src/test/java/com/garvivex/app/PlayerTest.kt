/*
 * Tests the player through the screens and through PlayerViewModel alone. playerView finds
 * Media3's PlayerView in the window, and playing waits until its player has a media item, then
 * returns that item's uri. Entering the player must set landscape orientation and keep-screen-on,
 * and leaving must restore both. The final test traces how episode ids are parsed into an episode
 * label and a next-episode id.
 */
package com.garvivex.app

import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.garvivex.app.ui.player.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player, streamed or local (streams, quality, speed, next episode, leaving, local files, errors). */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private fun MainActivity.playerView() = window.decorView.find(PlayerView::class.java)

    /** The ExoPlayer once it has a media item; returns that item's uri. */
    private fun MainActivity.playing(): String {
        waitUntil("a media item") { playerView()?.player?.currentMediaItem != null }
        return playerView()!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
    }


    @Test
    fun movieStreamsQualitySpeedAndLeaving() {
        val a = launch<MainActivity>()
        a.waitFor("Neon Frontier")
        a.click("Neon Frontier")
        a.waitFor("Play")
        // Saved before Play so the value after leaving can be compared with it.
        val orientation = a.requestedOrientation
        a.click("Play")
        // Without a chosen quality, the stream starts at 1080p.
        assertTrue(a.playing().endsWith("/media/1004_1080.mp4"))
        a.waitFor("Neon Frontier")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)

        a.click("Settings")
        a.click("Quality")
        assertTrue(a.texts().containsAll(listOf("1080p", "720p", "480p")))
        a.click("720p")
        waitUntil("the 720p url") { a.playing().endsWith("/media/1004_720.mp4") }

        a.click("Settings")
        a.click("Playback Speed")
        a.click("1.5×")
        assertEquals(1.5f, a.playerView()!!.player!!.playbackParameters.speed)

        a.click("Back")
        waitUntil("the player to leave") { a.playerView() == null }
        assertEquals(orientation, a.requestedOrientation)
        assertEquals(0, a.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        // Leaving also resets the decor view's system UI flags to 0.
        assertEquals(0, a.window.decorView.systemUiVisibility)
        assertTrue(a.shows("Download"))
    }

    @Test
    fun episodeOffersNextEpisodeAndAutoplayTakesIt() {
        val a = launch<MainActivity>()
        a.waitFor("Cedar Street")
        a.click("Cedar Street")
        a.waitFor("S1 · Episode 3")
        a.click("S1 · Episode 3")
        a.playing()
        waitUntil("the end of playback") { a.playerView()!!.player!!.playbackState == Player.STATE_ENDED }
        a.waitFor("S1 · E4") // autoplay is on by default
        // Next Episode advances from E4 to E5 of the same season.
        a.click("Next Episode")
        a.waitFor("S1 · E5")
        assertTrue(a.shows("Cedar Street"))
    }

    @Test
    fun localFilePlaysItsOwnUri() {
        val a = launch<MainActivity>()
        a.waitFor("Cedar Street")
        // Writes a 64-byte file in cacheDir; both route arguments are Uri-encoded so the "/" and
        // spaces survive.
        val uri = Uri.fromFile(a.cacheDir.resolve("Neon Frontier 720p.mp4").apply { writeBytes(ByteArray(64)) }).toString()
        a.nav().navigate("player_local?uri=${Uri.encode(uri)}&title=${Uri.encode("Neon Frontier 720p")}")
        assertEquals(uri, a.playing())
        a.waitFor("Neon Frontier 720p")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
    }

    @Test
    fun failedStreamShowsTheError() {
        val a = launch<MainActivity>()
        a.waitFor("Cedar Street")
        a.nav().navigate("player/9999")
        a.waitFor("Subject '9999' not found")
        // When the stream fails, no media item is ever set.
        assertNull(a.playerView()!!.player!!.currentMediaItem)
    }

    @Test
    fun idParsingNextEpisodeIdsAndStreamChoice() {
        Stub.site
        // Loads the id, sets the episode total, then returns the episode label paired with the
        // next episode's id.
        fun parse(id: String, total: Int) = PlayerViewModel().run {
            loadStream(id); setTotalEpisodes(total); episodeInfo.value to nextEpisodeId.value
        }
        // Episode 3 of 10 gives next episode 4, with the other pairs, such as resolution, carried
        // over.
        assertEquals("S1 · E3" to "2001?season=1&episode=4&resolution=720", parse("2001?season=1&episode=3&resolution=720", 10))
        assertEquals("S1 · E3" to null, parse("2001?season=1&episode=3", 3)) // the last one
        // pairs without "=" dropped, a repeated key keeps its last value, total 0 sets no limit
        assertEquals("S2 · E5" to "2001?season=2&episode=6", parse("2001?x&season=2&episode=1&episode=5", 0))
        // A non-numeric episode, a missing season or no query at all yields no label and no next
        // id.
        assertEquals(null to null, parse("2001?season=1&episode=x", 10))
        assertEquals(null to null, parse("2001?episode=3", 10))
        assertEquals(null to null, parse("1004", 0))

        val vm = PlayerViewModel()
        vm.loadStream("1004?resolution=480")
        waitUntil("the streams") { vm.streamUrl.value != null }
        // Streams are listed highest resolution first, and the requested 480 is the one played.
        assertEquals(listOf(1080, 720, 480), vm.streams.value.map { it.resolution })
        assertTrue(vm.streamUrl.value!!.endsWith("/1004_480.mp4"))
    }
}

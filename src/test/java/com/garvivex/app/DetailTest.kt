/*
 * Drives MainActivity under Robolectric through the detail screen and checks what it shows and
 * which player route it opens. Each test waits for catalog text, clicks through to a title, and
 * then reads the player destination's "subjectId" argument through playerId. A choice made on the
 * detail screen, such as quality, season or episode, shows up as query pairs inside that id. The
 * last test navigates to detail routes directly to cover alternate ids as sources and the
 * not-found error.
 */
package com.garvivex.app

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.NavHostController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLDecoder

/** Detail reached from Home or Search — header, chips, Play, episodes, sources, Download, error. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    /** The id the player route was opened with. */
    private fun NavHostController.playerId(): String {
        // Waits for the player route first, because the click that leads here may not have
        // switched destinations yet; the !! calls throw on any other destination.
        waitUntil("the player") { currentDestination?.route == "player/{subjectId}" }
        // The id travels URL-encoded inside the route, so decoding lets the tests compare plain
        // forms such as "1004?resolution=720".
        return URLDecoder.decode(currentBackStackEntry!!.arguments!!.getString("subjectId"), "UTF-8")
    }

    /**
     * Matching is by substring, so an image whose content description merely contains the title
     * still counts.
     */
    private fun Activity.hasImage(desc: String) =
        nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(desc) == true }

    @Test
    fun movieShowsItsDetailPlaysTheChosenQualityAndOpensDownload() {
        val main = launch<MainActivity>()
        main.waitFor("Neon Frontier")
        val nav = main.nav()
        main.click("Neon Frontier")
        main.waitFor("1080p")
        assertTrue(main.hasImage("Neon Frontier"))
        // Each label doubles as its own assertion message, so a failure names the missing text.
        for (t in listOf("Sci-Fi", "Action", "7.2", "2024", "PG-13", "Play", "Download", "Quality", "720p", "480p"))
            assertTrue(t, main.shows(t))
        // Picking 720p before Play is what adds resolution=720 to the id the player receives.
        main.click("720p")
        main.click("Play")
        assertEquals("1004?resolution=720", nav.playerId())

        // Back must land on the same detail screen; the Quality header confirms it before Download
        // opens the quality sheet.
        main.onBackPressedDispatcher.onBackPressed()
        main.waitFor("Quality")
        main.click("Download")
        main.waitFor("Choose Quality")
    }

    @Test
    fun seriesEpisodeOpensThePlayerWithItsSeasonAndEpisode() {
        val main = launch<MainActivity>()
        main.waitFor("Cedar Street")
        val nav = main.nav()
        main.click("Cedar Street")
        main.waitFor("2 Seasons")
        // The seasons block sits below the header, so the list is scrolled before "Season 2" can
        // be found.
        main.scrollBy(1200f)
        main.waitFor("Season 2")
        assertTrue(main.shows("10 total"))
        assertTrue(main.shows("S1 · Episode 5"))
        main.click("Season 2")
        main.click("S2 · Episode 1")
        // Episode numbers run across seasons: 10 episodes over 2 seasons, so S2's first is 6.
        assertEquals("2001?season=2&episode=6&resolution=1080", nav.playerId())
    }

    @Test
    fun ugSeriesFromSearchListsAndPlaysItsEpisodes() {
        val main = launch<MainActivity>()
        main.waitFor("Cedar Street")
        val nav = main.nav()
        main.click("Search")
        main.click("Ugandan")
        main.waitFor("Pearl of Africa")
        main.click("Pearl of Africa")
        main.waitFor("4 total")
        main.scrollBy(600f)
        for (t in listOf("Episode 1", "Episode 4", "VJ Junior", "Download Episode 2")) assertTrue(t, main.shows(t))
        main.click("Episode 2")
        assertEquals("ugep_612", nav.playerId())
    }

    @Test
    fun alternateIdsShowTheirQualityAsSourcesAndUnknownIdShowsError() {
        val main = launch<MainActivity>()
        main.waitFor("Cedar Street")
        val nav = main.nav()
        // No screen of the graph merges duplicates (CategoryViewModel does): open the merged route.
        nav.navigate("detail/1011?altIds=1012")
        // With alternate ids, a "Select Source" block replaces the Quality block and labels each
        // source by its quality.
        main.waitFor("Select Source")
        main.waitFor("720p")
        assertTrue(main.shows("Source 1"))
        assertFalse(main.shows("Quality"))
        main.click("720p")
        main.click("Play")
        // Choosing the 720p source plays the alternate id 1012 itself, with no resolution query.
        assertEquals("1012", nav.playerId())

        nav.navigate("detail/9999")
        main.waitFor("Subject '9999' not found")
        // Back from the error pops detail/9999 and returns to the player entry opened just before.
        main.click("Back")
        waitUntil("back to the player") { nav.currentDestination?.route == "player/{subjectId}" }
    }
}

/*
 * Drives the Settings tab under Robolectric through the Compose semantics tree. Each test opens
 * the tab with openSettings, acts on its nodes and then checks the side effects: shared
 * preferences, files in the app's external storage, the download manager's state or the intents
 * the activity starts. The toggle test pairs switches with preference keys by position, so the
 * on-screen order of the switches matters.
 */
package com.garvivex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.garvivex.app.download.CineDownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Settings tab's toggles, clear downloads, links, share and about. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Waiting for the tab's subtitle makes sure later lookups see the Settings screen rather than
     * Home.
     */
    private fun openSettings(): Activity = launch<MainActivity>().apply { click("Settings"); waitFor("Customize your experience") }

    /**
     * Any node with a ToggleableState counts as a switch, in tree order, so an extra toggleable
     * node would shift the positional checks below.
     */
    private fun Activity.switches() = nodes().filter { it.config.contains(SemanticsProperties.ToggleableState) }

    @Test
    fun togglesAreSavedAndReadBack() {
        val settings = openSettings()
        val prefs = settings.getSharedPreferences("pica_settings", Context.MODE_PRIVATE)
        // Each switch is clicked exactly once through its semantics OnClick action, so every
        // expected value is the opposite of that switch's starting state.
        settings.switches().forEach { it.config[SemanticsActions.OnClick].action!!.invoke() }
        // Lets pending main-looper work run so the preference writes are done before they are
        // read.
        idle()
        assertEquals(listOf(false, true, true, false),
            listOf("autoplay", "hd_streaming", "subtitles", "notifications").map { prefs.getBoolean(it, false) })
        // A fresh activity must read the saved values back; ToggleableState names its states On
        // and Off.
        val again = openSettings()
        assertEquals(listOf("Off", "On", "On", "Off"),
            again.switches().map { it.config[SemanticsProperties.ToggleableState].name })
    }

    @Test
    fun clearDownloadsAsksThenDeletesTheFiles() {
        val settings = openSettings()
        // This is the folder the clear action must empty: Movies/PicaMovies under the app's
        // external files directory.
        val dir = settings.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.resolve("PicaMovies").apply { mkdirs() }
        val file = dir.resolve("Iron Harbor 720p.mp4").apply { writeText("bytes") }
        settings.click("Clear Downloads")
        settings.waitFor("This will permanently delete")
        // The file must still exist while the confirmation dialog is open and nothing has been
        // accepted.
        assertTrue(file.exists())
        settings.click("Delete")
        settings.waitFor("Downloads cleared successfully")
        assertFalse(file.exists())
        // Clearing also leaves the download manager's active downloads empty.
        assertTrue(CineDownloadManager.activeDownloads.value.isEmpty())
    }

    @Test
    fun linksShareAndAbout() {
        val settings = openSettings()
        val started = shadowOf(settings)
        // The link rows sit below the first screen, so the list is scrolled before they are
        // clicked.
        settings.scrollBy(2000f)
        for ((row, url) in listOf("Help & Support" to "https://video-app.example",
                "Terms of Service" to "https://video-app.example/tos", "Privacy Policy" to "https://video-app.example/privacy")) {
            settings.click(row)
            // nextStartedActivity removes each intent from the started-activity queue, so each row
            // is checked against its own intent.
            val intent = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        settings.click("Share PicaMovies")
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent travels inside the chooser under EXTRA_INTENT; this typed
        // getParcelableExtra overload needs API 33.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Check out PicaMovies"))
        settings.click("About PicaMovies")
        settings.waitFor("Stream the world.")
        settings.click("Got it")
        // Got it must dismiss the About dialog.
        assertFalse(settings.shows("Stream the world."))
    }
}

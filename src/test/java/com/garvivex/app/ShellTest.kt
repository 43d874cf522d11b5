/*
 * Exercises the app shell under Robolectric. The tests cover the crash handler that records a
 * crash and reports it on the next start, the notification permission request made at launch, and
 * the update dialog shown when the installed version code is older than the published one. They
 * also cover the bottom bar, which switches tabs and disappears on a title's detail screen.
 */
package com.garvivex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The shell: crash records, the notification permission, the update check and the tabs. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Robolectric's application context, used to read the same preferences and files the
     * activities write.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun crashIsRecordedAndShownOnTheNextStart() {
        // The app installs its own default handler during launch; the previous handler is restored
        // in finally so later tests are not affected.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            val splash = launch<SplashActivity>()
            waitUntil("MainActivity's start") { shadowOf(splash).peekNextStartedActivity() != null }
            // MainActivity is launched with the intent the splash actually started, so its start
            // matches a real launch.
            launchActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
            // The handler is called directly instead of throwing, so the crash is recorded without
            // ending the test thread.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom at start"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // The crash is kept in two places: the last_crash preference and a text file in the
        // external files root.
        val prefs = context.getSharedPreferences("crash_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getString("last_crash", "")!!.contains("boom at start"))
        assertTrue(File(context.getExternalFilesDir(null), "garvivex_crash.txt").readText().contains("boom at start"))

        // A new start finds the record and shows the exception's class and message.
        val next = launch<MainActivity>()
        assertTrue(next.shows("APP CRASHED"))
        assertTrue(next.shows("IllegalStateException: boom at start"))
        next.click("Clear")
        // Clear removes the preference entry.
        assertNull(prefs.getString("last_crash", null))
    }

    @Test
    fun asksForTheNotificationPermission() {
        val main = launch<MainActivity>()
        // Launching MainActivity is enough to trigger the request; no click is needed.
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun newerVersionIsOfferedUntilDismissed() {
        // The installed app is older than the version the site publishes (1).
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 0
        val main = launch<MainActivity>()
        main.waitFor("Update available: 1.0.0")
        assertTrue(main.shows("Faster search, smoother downloads"))
        // The installed version code is also copied into RetrofitClient, where requests take their
        // version header from it.
        assertEquals(0, com.garvivex.app.data.api.RetrofitClient.appVersionCode)
        main.click("Update")
        // Update opens its target with a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        main.click("Later")
        assertFalse(main.shows("Update available"))
    }

    @Test
    fun bottomBarOpensEachTabAndHidesOffTabs() {
        val main = launch<MainActivity>()
        // Home's data must load before the bar is used.
        main.waitFor("Cedar Street")
        main.click("Search"); main.waitFor("Ugandan")
        main.click("Downloads"); main.waitFor("No downloads yet")
        main.click("Settings"); main.waitFor("Customize your experience")
        main.click("Home"); main.waitFor("Trending Now")
        main.click("Cedar Street"); main.waitFor("Episodes")
        // On a title's detail screen the bottom bar is hidden, so its Settings label is gone.
        assertFalse(main.shows("Settings"))
    }
}

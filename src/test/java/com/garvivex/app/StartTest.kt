/*
 * Follows the launch path: the splash must start MainActivity and finish, and that same intent
 * then launches MainActivity, whose Home texts are printed for inspection.
 */
package com.garvivex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start: the splash opens MainActivity, whose Home tab loads from the site. Prints Home's texts. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensMainActivityWithHome() {
        val splash = launch<SplashActivity>()
        // waitUntil polls until the splash has started an activity; peeking leaves the intent
        // queued for the next line.
        waitUntil("the splash to start an activity") { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        val main = launchActivity(MainActivity::class.java, next)
        // Cedar Street comes from the site's Home data.
        main.waitFor("Cedar Street")
        assertTrue(main.shows("Downloads"))
        println("Home shows:")
        main.texts().forEach { println("  $it") }
    }
}

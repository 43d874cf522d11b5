/*
 * Walks Home's sections from a launched MainActivity: a card opens detail and Back returns. The
 * test scrolls until the Ugandan row header appears, and that header opens Search already in
 * Ugandan.
 */
package com.garvivex.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home shows the catalog's sections; a card opens detail, a section's "See all" opens Search. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun homeShowsSectionsOpensDetailAndCategory() {
        val a = launch<MainActivity>()
        a.waitFor("Cedar Street")
        assertTrue(a.shows("Trending Now") && a.shows("Binge-Worthy Series") && a.shows("Starlight Academy"))
        a.click("Cedar Street")
        waitUntil("Cedar Street's detail") { a.shows("Play") && a.shows("Cedar Street") && !a.shows("Trending Now") }
        a.onBackPressedDispatcher.onBackPressed()
        a.waitFor("Trending Now")
        val seen = mutableSetOf<String>()
        // Collects texts across scrolls, 600 pixels each time, because earlier rows leave the
        // screen as later ones appear.
        waitUntil("the Ugandan row") { seen += a.texts(); "Latest Ugandan Blockbusters" in seen || run { a.scrollBy(600f); false } }
        assertTrue(seen.toString(), seen.containsAll(listOf("Trending Movies", "Adrenaline Rush: Action", "Kids & Family", "Pearl of Africa")))
        a.click("Latest Ugandan Blockbusters")
        waitUntil("Search in Ugandan") { a.shows("All VJs") && a.shows("Kampala Heat") }
        assertTrue(a.shows("Ugandan"))
        // Documentary is the chip Search's general view shows, so its absence means Search opened
        // in the Ugandan view.
        assertFalse(a.shows("Documentary"))
    }
}

/*
 * Drives the Search screen from a launched MainActivity: keyword search in the general and Ugandan
 * views, a category's pages, VJ chips, and a card opening detail.
 */
package com.garvivex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search: keyword search (the Ugandan one too), a category's titles and paging, VJ chips, a card to detail. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private fun openSearch() = launch<MainActivity>().apply { waitFor("Cedar Street"); click("Search"); waitFor("Documentary") }

    @Test
    fun keywordSearchShowsMatchesOrNothing() {
        val a = openSearch()
        a.type("harbor")
        // Results are not there right after typing; waitFor then lets the search answer.
        assertFalse(a.shows("Iron Harbor"))
        a.waitFor("Iron Harbor")
        a.type("zzqq")
        waitUntil("the empty answer") { !a.shows("Iron Harbor") }
        idle(300)
        // With no matches, only the query and the four bottom-tab labels remain.
        assertEquals(listOf("zzqq"), a.texts() - setOf("Home", "Search", "Downloads", "Settings"))
        a.type("")
        a.click("Ugandan")
        a.waitFor("Kampala Heat")
        a.type("rolex")
        waitUntil("the UG search's answer") { a.shows("Rolex Road") && !a.shows("Kampala Heat") }
    }

    @Test
    fun categoryPagesFiltersByVjAndOpensDetail() {
        val a = openSearch()
        a.click("Movies")
        a.waitFor("Iron Harbor")
        assertFalse(a.shows("Echoes of Kings"))
        // Scrolls 800 pixels per poll until a page-2 title appears.
        waitUntil("page 2") { a.shows("Echoes of Kings") || run { a.scrollBy(800f); false } }
        a.click("Movies")
        a.click("Ugandan")
        a.waitFor("Kampala Heat")
        // The first chip among the VJ chips must be "All VJs".
        assertEquals("All VJs", a.texts().first { it == "All VJs" || it.startsWith("VJ ") })
        a.click("VJ Emmy")
        waitUntil("VJ Emmy's titles") { a.shows("Jinja Falls") && !a.shows("Kampala Heat") }
        a.click("Jinja Falls")
        waitUntil("Jinja Falls' detail") { a.shows("Play") && a.shows("Jinja Falls") && !a.shows("All VJs") }
    }
}

/*
 * Robolectric tests against the stub server. The first test loads DetailViewModel for several stub
 * ids and checks the resolution rows, the selected resolution and the quality label per source.
 * The second calls MovieRepository.getStreamUrl directly to check that ug and ugep ids go to the
 * UG stream service and all other ids go to the main one.
 */
package com.garvivex.app

import com.garvivex.app.data.model.ResolutionRow
import com.garvivex.app.data.repository.MovieRepository
import com.garvivex.app.ui.detail.DetailViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Detail's rules: DetailViewModel's resolution rows and source labels, MovieRepository's UG id routing. */
@RunWith(RobolectricTestRunner::class)
class DetailRulesTest {
    /**
     * Stub.site is read only so the server is up before the model exists. Because && binds tighter
     * than ||, it waits for a detail with rows, or for quality labels alone, as with 1011, which
     * has no rows.
     */
    private fun loaded(id: String, alt: List<String> = emptyList()) = Stub.site.let { DetailViewModel() }.apply {
        loadDetail(id, alt)
        waitUntil("detail $id") { detail.value != null && resolutions.value.isNotEmpty() || qualityLabels.value.isNotEmpty() }
    }

    @Test
    fun resolutionRowsComeFromAvailableResolutionsOrTheUgRow() {
        // "720,480" of a series: highest first, labelled, each with the series' episode count.
        loaded("2002").run {
            // Each row holds the resolution, its label and the series' episode count, here 8.
            assertEquals(listOf(ResolutionRow(720, "720p", 8), ResolutionRow(480, "480p SD", 8)), resolutions.value)
            assertEquals(720, selectedResolution.value)
        }
        loaded("1001").run {
            assertEquals(listOf("1080p HD", "720p", "480p SD"), resolutions.value.map { it.label })
            assertEquals(1080, selectedResolution.value)
        }
        // UG titles get one fixed 720p row counting their episodes.
        loaded("ug_601").run {
            assertEquals(listOf(ResolutionRow(720, "720p HD Translated", 4)), resolutions.value)
            assertEquals(720, selectedResolution.value)
        }
        // No resolutions anywhere (1011): no rows; each source gets its top stream resolution.
        loaded("1011", listOf("1012", "1001")).run {
            // Labels are keyed by the alternative source ids, each with that source's highest
            // stream resolution.
            assertEquals(mapOf("1012" to "720p", "1001" to "1080p"), qualityLabels.value)
            assertTrue(resolutions.value.isEmpty())
            assertNull(selectedResolution.value)
        }
    }

    @Test
    fun ugIdsGoToTheUgStreamServiceOthersToTheMainOne() = runBlocking {
        // Starts the stub before the repository is built.
        Stub.site
        val repo = MovieRepository()
        // "ugep_612" is sent as episode 612 of placeholder subject "ug_0".
        val ep = repo.getStreamUrl("ugep_612").data!!.list!!.single()
        assertTrue(ep.resourceLink!!.endsWith("/media/ugep_612_720.mp4"))
        assertEquals(720, ep.resolution)
        assertTrue(repo.getStreamUrl("ug_101").data!!.list!!.single().resourceLink!!.endsWith("/media/ug_101_720.mp4"))
        // A UG failure is returned as is, with no stream data.
        repo.getStreamUrl("ug_999").run { assertEquals(404, code); assertNull(data) }
        // Other ids go to the main service, with the asked resolution.
        val main = repo.getStreamUrl("1001", 480).data!!.list!!
        // The asked 480 comes first, followed by 1080 and 720.
        assertEquals(listOf(480, 1080, 720), main.map { it.resolution })
    }
}

/*
 * Tests HomeViewModel, SearchViewModel and CategoryViewModel directly, without screens. fake swaps
 * a repository's private api for a reflection Proxy that answers or throws for chosen method names
 * and forwards every other call to the real api. With it, one endpoint can be emptied or failed at
 * a time. Hold parks the stub requests whose query matches, so the tests can switch category or VJ
 * while an older answer is still pending and check that it is dropped.
 */
package com.garvivex.app

import android.os.Looper
import com.garvivex.app.data.model.ApiResponse
import com.garvivex.app.data.model.PagedData
import com.garvivex.app.data.model.UgCatalogData
import com.garvivex.app.data.model.UgCatalogResponse
import com.garvivex.app.ui.category.CategoryViewModel
import com.garvivex.app.ui.home.HomeViewModel
import com.garvivex.app.ui.search.SearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.time.Duration

/** Home, Search and category rules: Home's fallback and error text, Search's VJ order and paging, CategoryViewModel's merging and paging. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchRulesTest {
    /** Puts a stand-in for [repo]'s api: [answer] by method name, or the stub when it gives null. */
    private fun fake(repo: Any, answer: (String) -> Any?) {
        // getDeclaredField looks only on the repository's own class and throws if no field is
        // named "api" there.
        val f = repo.javaClass.getDeclaredField("api").apply { isAccessible = true }
        val real = f.get(repo)
        // Proxy.newProxyInstance needs the field's type to be an interface. A null answer forwards
        // the call, and a missing args array means a call with no arguments.
        f.set(repo, Proxy.newProxyInstance(f.type.classLoader, arrayOf(f.type),
            InvocationHandler { _, m, args -> answer(m.name) ?: m.invoke(real, *(args ?: arrayOf())) }))
    }

    @Test
    fun homeFallsBackToTrendingAndReportsErrors() {
        Stub.site
        // Each load uses a fresh view model, fakes both repositories before loading, and returns
        // once isLoading is false.
        fun load(api: (String) -> Any?, ug: (String) -> Any? = { null }) = HomeViewModel().apply {
            fake(repository, api); fake(ugRepository, ug); loadHomeData()
            waitUntil("Home's load") { !isLoading.value }
        }
        val empty = ApiResponse(0, "ok", PagedData(emptyList()))
        // With the hero slider empty, the first section is titled Trending Now and holds the same
        // list as Trending Movies.
        load({ if (it == "getHeroSlider") empty else null }).sections.value.let {
            assertEquals(listOf("Trending Now", "Trending Movies"), it.take(2).map { s -> s.title })
            assertEquals(it[1].list, it[0].list)
        }
        // A failing Ugandan catalog alone raises no error; Home just omits the Ugandan genre
        // sections.
        load({ null }, { throw IllegalStateException("UG down") }).let {
            assertNull(it.error.value)
            assertTrue(it.sections.value.size > 5 && it.sections.value.none { s -> s.genre == "Ugandan" })
        }
        var down = true
        val fail = { _: String -> if (down) throw IllegalStateException("down") else null }
        // fail reads down by reference, so flipping it turns the retry into a success. The first
        // load reports the message with Code -1, and the retry clears it.
        load(fail, fail).let {
            assertEquals("Failed to load content: down (Code: -1)", it.error.value)
            down = false
            it.loadHomeData()
            waitUntil("the retry") { it.sections.value.isNotEmpty() }
            assertNull(it.error.value)
        }
        // When every source answers empty, the error text is the welcome message.
        val none = load({ empty }, { UgCatalogResponse(0, "ok", UgCatalogData(emptyList())) })
        assertTrue(none.error.value!!.startsWith("Welcome"))
    }

    private fun SearchViewModel.ids() = browseResults.value.map { it.subjectId }
    /**
     * Each poll idles 200 ms so pending work can run before isLoading is read.
     */
    private fun SearchViewModel.settle() = waitUntil("Search's load") { idle(200); !isLoading.value }

    @Test
    fun searchOrdersVjsPagesUgandanAndIgnoresCancelledSearch() {
        Stub.site
        val vm = SearchViewModel()
        vm.preSelect(2, "Ugandan")
        vm.settle()
        assertEquals(listOf("All VJs", "VJ Junior", "VJ Emmy", "VJ Ice P", "VJ Jingo"), vm.ugCategories.value)
        // The Ugandan list has 11 titles on one page, so loadMore adds nothing.
        assertEquals(11, vm.ids().size)
        vm.loadMore()
        vm.settle()
        assertEquals(11, vm.ids().size)
        vm.updateUgCategory("VJ Junior")
        vm.settle()
        // VJ Junior pages as 3 titles, then 5, and later loadMore calls leave 5.
        assertEquals(listOf("ug_601", "ug_101", "ug_102"), vm.ids())
        vm.loadMore()
        waitUntil("VJ Junior's page 2") { vm.ids().size == 5 }
        repeat(2) { vm.loadMore(); vm.settle() }
        assertEquals(listOf("ug_601", "ug_101", "ug_102", "ug_103", "ug_104"), vm.ids())
        vm.clearCategory()
        vm.updateQuery("harbor")
        // The "harbor" search is cleared 380 ms later; the assertion below requires that no error
        // is left behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(380))
        vm.updateQuery("")
        vm.settle()
        assertNull(vm.error.value)
    }

    @Test
    fun categoryMergesDuplicateTitlesIntoAlternateIds() {
        Stub.site
        val vm = CategoryViewModel()
        vm.load(2, "War")
        waitUntil("War") { vm.movies.value.isNotEmpty() && !vm.isLoading.value }
        // War has a single title: 1011, carrying 1012 as an alternate id.
        vm.movies.value.single().let { assertTrue(it.subjectId == "1011" && "1012" in it.alternateIds) }
        vm.load(2)
        waitUntil("page 1") { vm.movies.value.size == 10 && !vm.isLoading.value }
        vm.loadMore()
        waitUntil("page 2") { vm.movies.value.size > 10 && !vm.isLoadingMore.value }
        // Page 1 holds 10 titles and page 2 brings the total to 12.
        assertEquals(12, vm.movies.value.size)
        assertTrue("1012" in vm.movies.value.single { it.title == "Desert Run" }.alternateIds)
        // The same pair again, after its last page, pages again.
        vm.load(2)
        waitUntil("page 1 again") { vm.movies.value.size == 10 && !vm.isLoading.value }
        vm.loadMore()
        waitUntil("page 2 again") { !vm.isLoadingMore.value }
        assertEquals(12, vm.movies.value.size)
        // A new pair while page 1 of another loads replaces it; Kids pages on without the genre,
        // as its page 1 does (11 titles, 2 of them Animation).
        vm.load(2, "War"); vm.load(8, "Animation")
        waitUntil("Kids") { !vm.isLoading.value }
        assertEquals(10, vm.movies.value.size)
        vm.loadMore()
        waitUntil("Kids' page 2") { !vm.isLoadingMore.value }
        assertEquals(11, vm.movies.value.size)
    }

    @Test
    fun searchDropsTheAnswersOfAnEarlierCategoryOrVj() {
        Stub.site
        val vm = SearchViewModel()
        val movies = vm.categories.first { it.label == "Movies" }
        Hold("genre=War").use { hold ->
            vm.selectCategory(vm.categories.first { it.label == "War" })
            waitUntil("War's request") { hold.count > 0 }
            vm.selectCategory(movies); vm.settle()
            hold.release(); idle(300)
        }
        assertEquals(10, vm.ids().size)
        assertNull(vm.error.value)
        // loadMore while page 1 is on its way waits for it.
        Hold("genre=&page=1").use { hold ->
            vm.selectCategory(movies)
            waitUntil("page 1's request") { hold.count > 0 }
            vm.loadMore(); idle(300)
            hold.release(); vm.settle()
        }
        // Still 10 titles, so the held page 1 was not appended a second time.
        assertEquals(10, vm.ids().size)
        vm.preSelect(2, "Ugandan"); vm.settle()
        vm.updateUgCategory("VJ Junior"); vm.settle()
        Hold("page=2").use { hold ->
            vm.loadMore()
            waitUntil("VJ Junior's page 2") { hold.count > 0 }
            vm.updateUgCategory("VJ Emmy"); vm.settle()
            hold.release(); idle(300)
        }
        // VJ Junior's held page 2 is dropped, leaving only VJ Emmy's three titles.
        assertEquals(listOf("ug_201", "ug_202", "ug_203"), vm.ids())
    }
}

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

/** Rules of jobs 6-8: Home's fallback and error text, Search's VJ order and paging, CategoryViewModel's merging. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchRulesTest {
    /** Puts a stand-in for [repo]'s api: [answer] by method name, or the stub when it gives null. */
    private fun fake(repo: Any, answer: (String) -> Any?) {
        val f = repo.javaClass.getDeclaredField("api").apply { isAccessible = true }
        val real = f.get(repo)
        f.set(repo, Proxy.newProxyInstance(f.type.classLoader, arrayOf(f.type),
            InvocationHandler { _, m, args -> answer(m.name) ?: m.invoke(real, *(args ?: arrayOf())) }))
    }

    @Test
    fun homeFallsBackToTrendingAndReportsErrors() {
        Stub.site
        fun load(api: (String) -> Any?, ug: (String) -> Any? = { null }) = HomeViewModel().apply {
            fake(repository, api); fake(ugRepository, ug); loadHomeData()
            waitUntil("Home's load") { !isLoading.value }
        }
        val empty = ApiResponse(0, "ok", PagedData(emptyList()))
        load({ if (it == "getHeroSlider") empty else null }).sections.value.let {
            assertEquals(listOf("Trending Now", "Trending Movies"), it.take(2).map { s -> s.title })
            assertEquals(it[1].list, it[0].list)
        }
        load({ null }, { throw IllegalStateException("UG down") }).let {
            assertNull(it.error.value)
            assertTrue(it.sections.value.size > 5 && it.sections.value.none { s -> s.genre == "Ugandan" })
        }
        var down = true
        val fail = { _: String -> if (down) throw IllegalStateException("down") else null }
        load(fail, fail).let {
            assertEquals("Failed to load content: down (Code: -1)", it.error.value)
            down = false
            it.loadHomeData()
            waitUntil("the retry") { it.sections.value.isNotEmpty() }
            assertNull(it.error.value)
        }
        val none = load({ empty }, { UgCatalogResponse(0, "ok", UgCatalogData(emptyList())) })
        assertTrue(none.error.value!!.startsWith("Welcome"))
    }

    @Test
    fun searchOrdersVjsPagesUgandanAndIgnoresCancelledSearch() {
        Stub.site
        val vm = SearchViewModel()
        fun titles() = vm.browseResults.value.map { it.subjectId }
        fun settle() = waitUntil("Search's load") { idle(200); !vm.isLoading.value }
        vm.preSelect(2, "Ugandan")
        settle()
        assertEquals(listOf("All VJs", "VJ Junior", "VJ Emmy", "VJ Ice P", "VJ Jingo"), vm.ugCategories.value)
        assertEquals(11, titles().size)
        vm.loadMore()
        settle()
        assertEquals(11, titles().size)
        vm.updateUgCategory("VJ Junior")
        settle()
        assertEquals(listOf("ug_601", "ug_101", "ug_102"), titles())
        vm.loadMore()
        waitUntil("VJ Junior's page 2") { titles().size == 5 }
        repeat(2) { vm.loadMore(); settle() }
        assertEquals(listOf("ug_601", "ug_101", "ug_102", "ug_103", "ug_104"), titles())
        vm.clearCategory()
        vm.updateQuery("harbor")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(380))
        vm.updateQuery("")
        settle()
        assertNull(vm.error.value)
    }

    @Test
    fun categoryMergesDuplicateTitlesIntoAlternateIds() {
        Stub.site
        val vm = CategoryViewModel()
        vm.load(2, "War")
        waitUntil("War") { vm.movies.value.isNotEmpty() && !vm.isLoading.value }
        vm.movies.value.single().let { assertTrue(it.subjectId == "1011" && "1012" in it.alternateIds) }
        vm.load(2)
        waitUntil("page 1") { vm.movies.value.size == 10 && !vm.isLoading.value }
        vm.loadMore()
        waitUntil("page 2") { vm.movies.value.size > 10 && !vm.isLoadingMore.value }
        assertEquals(12, vm.movies.value.size)
        assertTrue("1012" in vm.movies.value.single { it.title == "Desert Run" }.alternateIds)
    }
}

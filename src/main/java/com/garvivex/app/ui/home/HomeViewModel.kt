/*
 * HomeViewModel builds the home screen's rows and a paged feed. loadHomeData starts many fetches
 * at once: a hero slider, trending, series, a set of genres, kids and a second catalog. It turns
 * each non-empty result into a titled SectionData in a fixed order and publishes them through
 * sections, or fills error when nothing came back. isLoading is true for the length of that work,
 * and when it ends, in any outcome, loadMoreInfinity starts appending pages of unfiltered movies
 * to infinityFeed.
 */
package com.garvivex.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvivex.app.data.model.ApiResponse
import com.garvivex.app.data.model.Cover
import com.garvivex.app.data.model.Movie
import com.garvivex.app.data.model.SectionData
import com.garvivex.app.data.repository.MovieRepository
import com.garvivex.app.data.repository.UgRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {

    /**
     * Each ViewModel instance makes its own repositories, and they are internal, so other code in
     * the module can reach them.
     */
    internal val repository = MovieRepository()
    internal val ugRepository = UgRepository()

    private val _sections = MutableStateFlow<List<SectionData>>(emptyList())
    val sections: StateFlow<List<SectionData>> = _sections

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _infinityFeed = MutableStateFlow<List<Movie>>(emptyList())
    val infinityFeed: StateFlow<List<Movie>> = _infinityFeed

    /**
     * This is the next page the feed will request; it advances only after a page returns items.
     */
    private var infinityPage = 1
    /**
     * This flag is set before the coroutine launches, so a second call made during a fetch returns
     * early instead of requesting the same page twice.
     */
    private var loadingInfinity = false
    /**
     * This flag turns false on the first empty page and is never reset, so the feed stops for the
     * rest of this ViewModel's life.
     */
    private var hasMoreInfinity = true

    /**
     * This takes a nullable response, so a missing response reaches the isNotEmpty checks below
     * like any other result.
     */
    private fun mergeItems(response: ApiResponse?) = response.mergeItems()

    // ── Fetch all sections ────────────────────────────────────────────────
    fun loadHomeData() {
        // Only a non-empty sections list stops a reload, so a call after a load that ended with an
        // error fetches everything again.
        if (_sections.value.isNotEmpty()) return  // already loaded
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // Parallel fetching (async)
                val heroDef       = async { repository.getHeroSlider() }
                val trendingDef   = async { loadTrending() }
                // The number passed to each fetch is carried into SectionData's third argument: 1
                // for this series row, 2 for the genre rows, 8 for kids.
                val recommendedDef = async { repository.getHomeSections(1, 1) }
                
                val actionDef     = async { repository.getFilteredMovies(2, "Action") }
                val dramaDef      = async { repository.getFilteredMovies(2, "Drama") }
                val comedyDef     = async { repository.getFilteredMovies(2, "Comedy") }
                val nollywoodDef  = async { repository.getFilteredMovies(2, "Nollywood") }
                val animationDef  = async { repository.getFilteredMovies(2, "Animation") }
                val animeDef      = async { repository.getFilteredMovies(2, "Anime") }

                val extraGenres = listOf("Romance", "Thriller", "Horror", "Sci-Fi", "Crime", "Biography",
                                        "Fantasy", "History", "Documentary", "Family", "Music", "Sport", "War")
                // associateWith keeps the list's order, so the extra rows appear in this order,
                // with each genre serving as both title and filter.
                val extraGenreDefs = extraGenres.associateWith { async { repository.getFilteredMovies(2, it) } }

                // Family is fetched twice: once here with 8 for "Kids & Family", and once in
                // extraGenres with 2.
                val kidsDef       = async { repository.getFilteredMovies(8, "Family") }
                // Caught inside, so a failing catalog does not cancel the other fetches.
                val ugDef         = async { try { loadCatalog() } catch (e: Exception) { null } }

                // Await all
                val hot           = heroDef.await()
                val trending      = trendingDef.await()
                val recommended   = recommendedDef.await()
                
                val action        = actionDef.await()
                val drama         = dramaDef.await()
                val comedy        = comedyDef.await()
                val nollywood     = nollywoodDef.await()
                val animation     = animationDef.await()
                val anime         = animeDef.await()
                
                // The extra genre requests already run concurrently, so awaiting them one by one
                // costs only the slowest one.
                val extra         = extraGenreDefs.mapValues { it.value.await() }
                
                val kids          = kidsDef.await()
                val ugCategories  = try { ugDef.await() } catch (e: Exception) { null }

                val sectionList = mutableListOf<SectionData>()

                // The hero slider result is titled "Trending Now". When it is empty, the trending
                // result takes its place, so the same items then show under both "Trending Now"
                // and "Trending Movies".
                mergeItems(hot).let { if (it.isNotEmpty()) sectionList += SectionData("Trending Now", it, 2) }
                if (sectionList.isEmpty()) {
                    // Fallback to trending if hot failed
                    mergeItems(trending).let { if (it.isNotEmpty()) sectionList += SectionData("Trending Now", it, 2) }
                }

                mergeItems(trending).let {
                    if (it.isNotEmpty()) sectionList += SectionData("Trending Movies", it, 2)
                }
                mergeItems(recommended).let {
                    if (it.isNotEmpty()) sectionList += SectionData("Binge-Worthy Series", it, 1)
                }
                
                mergeItems(action).let {
                    if (it.isNotEmpty()) sectionList += SectionData("Adrenaline Rush: Action", it, 2, "Action")
                }
                mergeItems(drama).let {
                    if (it.isNotEmpty()) sectionList += SectionData("Critically Acclaimed Dramas", it, 2, "Drama")
                }
                mergeItems(comedy).let {
                    if (it.isNotEmpty()) sectionList += SectionData("Laugh Out Loud", it, 2, "Comedy")
                }
                
                mergeItems(nollywood).let {
                    if (it.isNotEmpty()) sectionList += SectionData("Nigerian Nollywood", it, 2, "Nollywood")
                }
                mergeItems(animation).let {
                    if (it.isNotEmpty()) sectionList += SectionData("Animation", it, 2, "Animation")
                }
                mergeItems(anime).let {
                    if (it.isNotEmpty()) sectionList += SectionData("Anime", it, 2, "Anime")
                }

                extra.forEach { (genre, response) ->
                    mergeItems(response).let {
                        if (it.isNotEmpty()) sectionList += SectionData(genre, it, 2, genre)
                    }
                }
                
                mergeItems(kids).let {
                    if (it.isNotEmpty()) sectionList += SectionData("Kids & Family", it, 8)
                }

                // Only the first category is used. Its entries become Movie objects with an empty
                // description, a null duration, and "" in place of a missing date, genre or cover.
                if (ugCategories?.isNotEmpty() == true) {
                    val firstCat = ugCategories.firstOrNull()
                    val movies = firstCat?.movies
                    if (!movies.isNullOrEmpty()) {
                        val mapped = movies.map {
                            Movie(
                                subjectId = it.subjectId,
                                title = it.title,
                                description = "",
                                releaseDate = it.releaseDate ?: "",
                                duration = null,
                                genre = it.genre ?: "",
                                cover = Cover(it.cover ?: "")
                            )
                        }
                        sectionList += SectionData("Latest Ugandan Blockbusters", mapped, 2, "Ugandan")
                    }
                }

                // The error names the first listed response whose code is not 0; null responses
                // are dropped first. For example, with trending null and action returning code
                // 500, the message shows action's message and 500. Hero, nollywood, animation,
                // anime and the extra genres are not checked, so their failures lead to the
                // welcome message.
                if (sectionList.isEmpty()) {
                    val firstError = listOfNotNull(
                        trending, recommended, action, drama, comedy, kids
                    ).firstOrNull { it.code != 0 }
                    
                    if (firstError != null) {
                        _error.value = "Failed to load content: ${firstError.message ?: "Network Error"} (Code: ${firstError.code})"
                    } else {
                        _error.value = "Welcome to PicaMovies! Your database is connected, but there are no published movies yet. Go to the Admin Dashboard to approve some!"
                    }
                } else {
                    _sections.value = sectionList
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The full stack trace goes into error, so whatever shows error sees it.
                _error.value = "Detailed Coroutine Error:\n${e.message}\n\n${e.stackTraceToString()}"
            } finally {
                _isLoading.value = false
                // Because this runs in finally, the feed starts after success, an empty result or
                // an exception alike.
                loadMoreInfinity() // Start loading infinity feed after main loads
            }
        }
    }

    // ── Infinity feed ─────────────────────────────────────────────────────
    fun loadMoreInfinity() {
        if (loadingInfinity || !hasMoreInfinity) return
        loadingInfinity = true
        viewModelScope.launch {
            try {
                // An empty genre with type 2 requests unfiltered items for the current page.
                val resp = repository.getFilteredMovies(2, "", infinityPage)
                // A null data field counts as an empty page and ends the feed.
                val newItems = resp.data?.items ?: emptyList()
                if (newItems.isEmpty()) {
                    hasMoreInfinity = false
                } else {
                    // A new list is built rather than changed in place, so the StateFlow sees a
                    // different value and emits it; for example, 20 existing plus 20 new gives 40,
                    // and page 2 is requested next.
                    _infinityFeed.value = _infinityFeed.value + newItems
                    infinityPage++
                }
            } catch (e: Exception) {
                // Infinity feed error is non-fatal
            } finally {
                // Clearing the flag in finally means a failed page does not block later calls.
                // Since the page is unchanged, the next call retries the same page.
                loadingInfinity = false
            }
        }
    }
}

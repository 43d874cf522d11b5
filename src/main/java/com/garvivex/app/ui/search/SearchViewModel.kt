/*
 * Holds the state for a screen that searches titles and browses them by category, with a separate
 * path for a Ugandan catalog grouped by VJ. Text passed to updateQuery waits briefly, then goes
 * either to the Ugandan search service or to the repository, filtered by the selected category.
 * Choosing a category resets the query and paging, then loadGlobal or loadUgandan fetches page 1
 * into browseResults, and loadMore raises the page and appends to it. Both browse loaders share
 * browseJob, isLoading, error and isLoadingMore, so a new load cancels the previous one and a
 * cancelled load leaves those flags alone. Ugandan items are converted to Movie by mapUgMovie so
 * that both paths fill the same lists.
 */
package com.garvivex.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvivex.app.data.api.RetrofitClient
import com.garvivex.app.data.model.Cover
import com.garvivex.app.data.model.Movie
import com.garvivex.app.data.model.UgMovie
import com.garvivex.app.data.repository.MovieRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One browse chip; an empty genre means the request is sent with the tabId alone, and a genre or
 * label of "Ugandan" switches browsing to the Ugandan catalog.
 */
data class BrowseCategory(
    val label: String,
    val emoji: String,
    val tabId: Int,
    val genre: String = ""
)

class SearchViewModel : ViewModel() {

    private val repository = MovieRepository()

    // Search state
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query

    /**
     * Search hits replace this list wholesale on each query; a blank query empties it without a
     * request.
     */
    private val _results = MutableStateFlow<List<Movie>>(emptyList())
    val results: StateFlow<List<Movie>> = _results

    // Browse state
    private val _browseResults = MutableStateFlow<List<Movie>>(emptyList())
    /**
     * Browse list for the selected category; page 1 replaces it and later pages append,
     * deduplicated by subjectId.
     */
    val browseResults: StateFlow<List<Movie>> = _browseResults

    private val _selectedCategory = MutableStateFlow<BrowseCategory?>(null)
    val selectedCategory: StateFlow<BrowseCategory?> = _selectedCategory

    /**
     * Shared by search and page-1 browse loads; later pages do not set it, so the UI shows no
     * full-screen spinner while appending.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Holds the exception message of the last failed search or page-1 load; failures on later
     * pages are not reported.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * Set by loadMore before it raises a page number, and cleared by a loader's finally block only
     * when that loader was not cancelled.
     */
    private var isLoadingMore = false
    // The running page load of the browse list; a new category or VJ cancels it.
    private var browseJob: Job? = null

    val categories = listOf(
        BrowseCategory("Movies",      "🎬", tabId = 2),
        BrowseCategory("Series",      "📺", tabId = 1),
        BrowseCategory("Action",      "💥", tabId = 2, genre = "Action"),
        BrowseCategory("Drama",       "🎭", tabId = 2, genre = "Drama"),
        BrowseCategory("Comedy",      "😂", tabId = 2, genre = "Comedy"),
        BrowseCategory("Romance",     "💕", tabId = 2, genre = "Romance"),
        BrowseCategory("Thriller",    "😱", tabId = 2, genre = "Thriller"),
        BrowseCategory("Horror",      "👻", tabId = 2, genre = "Horror"),
        BrowseCategory("Sci-Fi",      "🚀", tabId = 2, genre = "Sci-Fi"),
        BrowseCategory("Animation",   "✨", tabId = 2, genre = "Animation"),
        BrowseCategory("Crime",       "🔍", tabId = 2, genre = "Crime"),
        BrowseCategory("Biography",   "📖", tabId = 2, genre = "Biography"),
        BrowseCategory("Fantasy",     "🧙", tabId = 2, genre = "Fantasy"),
        BrowseCategory("History",     "🏛️", tabId = 2, genre = "History"),
        BrowseCategory("Family",      "👨‍👩‍👧", tabId = 2, genre = "Family"),
        BrowseCategory("Documentary", "🎥", tabId = 2, genre = "Documentary"),
        BrowseCategory("Ugandan",     "🇺🇬", tabId = 2, genre = "Ugandan"),
        BrowseCategory("Nollywood",   "🎞️", tabId = 2, genre = "Nollywood"),
        BrowseCategory("Kids",        "🧒", tabId = 8, genre = "Animation"),
        BrowseCategory("War",         "⚔️", tabId = 2, genre = "War"),
        BrowseCategory("Music",       "🎵", tabId = 2, genre = "Music"),
        BrowseCategory("Sport",       "⚽", tabId = 2, genre = "Sport")
    )

    /**
     * Pending or running search; each new keystroke cancels it so only the latest text produces
     * results.
     */
    private var searchJob: Job? = null

    /**
     * Debounces input: typing "ab" then "abc" within 380 ms cancels the first job during its
     * delay, so only "abc" is searched. The query value is stored before the blank check so the
     * field always reflects the input.
     */
    fun updateQuery(q: String) {
        _query.value = q
        searchJob?.cancel()
        if (q.isBlank()) {
            _results.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            delay(380)
            _isLoading.value = true
            _error.value = null
            try {
                // The Ugandan catalog has its own search endpoint; its results are converted and
                // deduplicated here, while the repository result is used as returned.
                if (_selectedCategory.value?.label == "Ugandan") {
                    val resp = RetrofitClient.ugApiService.searchUg(q)
                    val ugItems = resp.data?.items ?: emptyList()
                    _results.value = ugItems.map { mapUgMovie(it, "Search") }.distinctBy { it.subjectId }
                } else {
                    val cat = _selectedCategory.value
                    val resp = repository.searchMovies(
                        q,
                        tabId = cat?.tabId,
                        genre = cat?.genre?.takeIf { it.isNotBlank() }
                    )
                    _results.value = resp?.data?.items ?: emptyList()
                }
            } catch (e: Exception) {
                // A search cancelled by newer text is no error.
                if (e !is CancellationException) _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Resets the search and the VJ filter so a previous category's query or VJ does not carry
     * over, then restarts paging at 1 for whichever catalog the category belongs to.
     */
    fun selectCategory(cat: BrowseCategory) {
        _selectedCategory.value = cat
        _query.value = ""
        _results.value = emptyList()
        _ugCategories.value = emptyList()
        _selectedUgCategory.value = "All VJs"
        if (cat.label == "Ugandan" || cat.genre == "Ugandan") {
            ugPage = 1
            ugHasMore = true
            loadUgandan()
        } else {
            globalPage = 1
            globalHasMore = true
            loadGlobal()
        }
    }

    /**
     * Matches on tabId and genre together, treating a null genre as empty; when no listed chip
     * matches, an ad-hoc category is built so the request still carries the given filters.
     */
    fun preSelect(tabId: Int, genre: String?) {
        val cat = categories.find { it.tabId == tabId && it.genre == (genre ?: "") }
            ?: BrowseCategory(
                label = genre ?: "Movies",
                emoji = "🍿",
                tabId = tabId,
                genre = genre ?: ""
            )
        selectCategory(cat)
    }

    /**
     * VJ names for the Ugandan filter chips, filled only by a page-1 "All VJs" load and cleared on
     * every category change.
     */
    private val _ugCategories = MutableStateFlow<List<String>>(emptyList())
    val ugCategories: StateFlow<List<String>> = _ugCategories

    private val _selectedUgCategory = MutableStateFlow("All VJs")
    val selectedUgCategory: StateFlow<String> = _selectedUgCategory

    /**
     * Switching VJ clears the list before loading so the new VJ's page 1 does not briefly show
     * under the old items.
     */
    fun updateUgCategory(vjName: String) {
        _selectedUgCategory.value = vjName
        ugPage = 1
        ugHasMore = true
        _browseResults.value = emptyList()
        loadUgandan()
    }

    /**
     * Paging position for non-Ugandan categories; reset to 1 by selectCategory before loadGlobal
     * runs.
     */
    private var globalPage = 1
    private var globalHasMore = true

    /**
     * Picks the catalog by the same label-or-genre test selectCategory uses, so paging continues
     * the loader that produced the current list.
     */
    fun loadMore() {
        // Only one page load runs at a time, page 1 included; both load functions clear this flag
        // in their finally block.
        if (isLoadingMore || browseJob?.isActive == true) return
        val cat = _selectedCategory.value ?: return
        val isUg = cat.label == "Ugandan" || cat.genre == "Ugandan"
        
        if (isUg) {
            if (!ugHasMore) return
            isLoadingMore = true
            ugPage++
            loadUgandan()
        } else {
            if (!globalHasMore) return
            isLoadingMore = true
            globalPage++
            loadGlobal()
        }
    }

    /**
     * Captures the category at launch, so a later category change affects only the next load.
     */
    private fun loadGlobal() {
        val cat = _selectedCategory.value ?: return
        browseJob?.cancel()
        browseJob = viewModelScope.launch {
            // Only a first-page load shows the loading state and clears the previous error.
            if (globalPage == 1) {
                _isLoading.value = true
                _error.value = null
            }
            try {
                val resp = repository.getFilteredMovies(
                    tabId = cat.tabId,
                    genre = cat.genre,
                    page  = globalPage
                )
                val streamable = resp?.data?.items ?: emptyList()
                val comingSoon = resp?.data?.comingSoon ?: emptyList()
                // Coming-soon items are appended after streamable ones, and distinctBy keeps the
                // first copy of a repeated subjectId.
                val allFetched = streamable + comingSoon
                val newItems = allFetched.distinctBy { it.subjectId }
                
                // The server's hasMore wins when present; otherwise a non-empty page implies more.
                // Any empty page stops paging regardless, so a server claiming hasMore with zero
                // items cannot loop.
                globalHasMore = resp?.data?.hasMore ?: newItems.isNotEmpty()
                if (newItems.isEmpty()) globalHasMore = false

                if (globalPage == 1) {
                    _browseResults.value = newItems
                } else {
                    _browseResults.value = (_browseResults.value + newItems).distinctBy { it.subjectId }
                }
            } catch (e: Exception) {
                // Errors on later pages are dropped, leaving the already loaded list in place.
                if (globalPage == 1 && e !is CancellationException) _error.value = e.message
            } finally {
                // A cancelled load leaves the flags to the load that replaced it.
                if (isActive) {
                    _isLoading.value = false
                    isLoadingMore = false
                }
            }
        }
    }

    /**
     * Paging position for the Ugandan catalog, shared between the "All VJs" view and single-VJ
     * views and reset by any VJ or category change.
     */
    private var ugPage = 1
    private var ugHasMore = true

    private fun loadUgandan() {
        browseJob?.cancel()
        browseJob = viewModelScope.launch {
            if (ugPage == 1) {
                _isLoading.value = true
                _error.value = null
            }
            try {
                // With "All VJs" only page 1 makes a request; any later page resolves to null
                // below, which ends paging.
                val isAll = _selectedUgCategory.value == "All VJs"
                
                // The full catalog comes in a single page; only single VJ categories page further
                val resp = when {
                    isAll && ugPage == 1 -> RetrofitClient.ugApiService.getUgCatalog()
                    !isAll -> RetrofitClient.ugApiService.getUgCatalogMore(_selectedUgCategory.value, ugPage)
                    else -> null
                }
                
                if (resp != null) {
                    val ugRaw = mutableListOf<Movie>()
                    
                    // Only the first "All VJs" page rebuilds the VJ chip list; each movie is
                    // tagged with the name of the category it was listed under.
                    if (isAll && ugPage == 1) {
                        val cats = mutableListOf("All VJs")
                        resp.data?.categories?.forEach { cat ->
                            if (cat.name.isNotBlank()) cats.add(cat.name)
                            cat.movies?.forEach { ugM ->
                                ugRaw.add(mapUgMovie(ugM, cat.name))
                            }
                        }
                        
                        // Ranked priority sorting
                        val priority = listOf("vj junior", "vj emmy", "vj ice p", "vj jingo", "vj uncle t")
                        // Ordering rule: "All VJs" first, then names found in the priority list in
                        // that list's order, compared case-insensitively with whitespace trimmed,
                        // then every other name in plain string order. Example: an unlisted "Abc"
                        // sorts after any prioritised name but before an unlisted "Zed".
                        val sortedCats = cats.distinct().sortedWith(Comparator { a, b ->
                            if (a == "All VJs") return@Comparator -1
                            if (b == "All VJs") return@Comparator 1
                            val idxA = priority.indexOf(a.lowercase().trim())
                            val idxB = priority.indexOf(b.lowercase().trim())
                            if (idxA != -1 && idxB != -1) idxA.compareTo(idxB)
                            else if (idxA != -1) -1
                            else if (idxB != -1) 1
                            else a.compareTo(b)
                        })
                        _ugCategories.value = sortedCats
                    } else {
                        resp.data?.categories?.forEach { cat ->
                            cat.movies?.forEach { ugM ->
                                ugRaw.add(mapUgMovie(ugM, cat.name))
                            }
                        }
                    }

                    // An empty page means there is nothing more to load
                    if (ugRaw.isEmpty()) {
                        ugHasMore = false
                    }
                    
                    if (ugPage == 1) {
                        _browseResults.value = ugRaw.distinctBy { it.subjectId }
                    } else {
                        _browseResults.value = (_browseResults.value + ugRaw).distinctBy { it.subjectId }
                    }
                } else {
                    // Reached for "All VJs" beyond page 1, where no request is made.
                    ugHasMore = false
                }
            } catch (e: Exception) {
                // As in loadGlobal, only first-page failures are shown.
                if (ugPage == 1 && e !is CancellationException) _error.value = e.message
            } finally {
                if (isActive) {
                    _isLoading.value = false
                    isLoadingMore = false
                }
            }
        }
    }

    /**
     * Relative proxy covers get the site URL prefixed, e.g. a cover "proxy.php?x" becomes SITE_URL
     * followed by "proxy.php?x"; other covers, including null, pass through unchanged. The subject
     * type falls back to 2 when isSeries is true and 1 otherwise, genre falls back to "Ugandan",
     * and the VJ name falls back to the category name when blank or missing.
     */
    private fun mapUgMovie(ugM: UgMovie, catName: String): Movie {
        val fixedCover = if (ugM.cover?.startsWith("proxy.php") == true) {
            "${RetrofitClient.SITE_URL}${ugM.cover}"
        } else {
            ugM.cover
        }
        return Movie(
            ugM.subjectId,
            ugM.subjectType ?: if (ugM.isSeries == true) 2 else 1,
            ugM.title,
            ugM.releaseDate,
            null,
            ugM.genre ?: "Ugandan",
            ugM.vjname?.takeIf { it.isNotBlank() } ?: catName,
            Cover(fixedCover)
        )
    }

    /**
     * Leaves the query, search results and paging counters as they are; the next selectCategory
     * resets them.
     */
    fun clearCategory() {
        _selectedCategory.value = null
        _browseResults.value = emptyList()
        _error.value = null
    }
}

/*
 * Loads a tab's movies, optionally filtered by genre, from the API into observable state, one page
 * at a time. load fetches page 1 and replaces the list, while loadMore appends later pages only
 * when no load is running and more may exist. Both share the current tab, genre, page and hasMore
 * fields and store their coroutine in loadJob, so switching pair cancels either kind. Every result
 * passes through deduplicateAndGroup before it is published.
 */
package com.garvivex.app.ui.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvivex.app.data.api.RetrofitClient
import com.garvivex.app.data.model.Movie
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CategoryViewModel : ViewModel() {

    private val _movies = MutableStateFlow<List<Movie>>(emptyList())
    val movies: StateFlow<List<Movie>> = _movies

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore

    /**
     * Starting at -1 lets a first load with any other tab take the reset branch.
     */
    private var currentTabId = -1
    private var currentGenre = ""
    private var currentPage = 1
    private var hasMore = true
    private var loadJob: Job? = null

    fun load(tabId: Int, genre: String = "") {
        // A new tab or genre cancels the old pair's running load, resets paging and clears the
        // list. Repeating the same pair keeps the shown list until page 1 returns.
        if (tabId != currentTabId || genre != currentGenre) {
            loadJob?.cancel()
            currentTabId = tabId
            currentGenre = genre
            currentPage = 1
            hasMore = true
            _movies.value = emptyList()
        } else if (_isLoading.value) return
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            try {
                val raw = mutableListOf<Movie>()
                // Tab 8 is always sent with an empty genre, so a genre argument does not reach the
                // API for it.
                val isKids = tabId == 8
                val apiGenre = if (isKids) "" else genre

                val resp = RetrofitClient.apiService.getFilteredMovies(tabId, apiGenre, 1)
                // comingSoon entries follow items, and missing data counts as empty.
                val items = (resp.data?.items ?: emptyList()) + (resp.data?.comingSoon ?: emptyList())
                raw.addAll(items)
                // Paging continues only if the server does not report false and at least 10
                // entries came back, so 9 stops it.
                hasMore = resp.data?.hasMore != false && items.size >= 10
                _movies.value = deduplicateAndGroup(raw)
                currentPage = 2
            } catch (e: Exception) {
                // Cancellation keeps the list for the load that replaced this one; other failures
                // clear it.
                if (e !is CancellationException) _movies.value = emptyList()
            } finally {
                // A load cancelled by a new pair leaves the flag to the load that replaced it.
                if (isActive) _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        if (_isLoadingMore.value || _isLoading.value || !hasMore) return
        loadJob = viewModelScope.launch {
            _isLoadingMore.value = true
            try {
                // Kids pages on without the genre, as load fetches its page 1.
                val apiGenre = if (currentTabId == 8) "" else currentGenre
                val resp = RetrofitClient.apiService.getFilteredMovies(currentTabId, apiGenre, currentPage)
                val nextItems = (resp.data?.items ?: emptyList()) + (resp.data?.comingSoon ?: emptyList())
                // Merging with the shown list folds titles repeated across pages into one entry.
                _movies.value = deduplicateAndGroup(_movies.value + nextItems)
                // A full page of 10 advances the page number; a short page of 4 ends paging.
                if (resp.data?.hasMore != false && nextItems.isNotEmpty() && nextItems.size >= 10) {
                    currentPage++
                } else {
                    hasMore = false
                }
            } catch (e: Exception) {
                // Keep the already loaded list when a further page fails
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * Keys on the trimmed, lowercased title and keeps the first movie, in first-seen order. Later
     * matches only add their subjectId to its alternateIds, so "Up " then "up" yield one entry.
     */
    private fun deduplicateAndGroup(raw: List<Movie>): List<Movie> {
        val seen = mutableMapOf<String, Movie>()
        for (movie in raw) {
            val key = movie.title.trim().lowercase()
            val existing = seen[key]
            if (existing == null) {
                seen[key] = movie.copy(alternateIds = movie.alternateIds ?: emptyList())
            } else {
                val altIds = (existing.alternateIds ?: emptyList()) + movie.subjectId
                seen[key] = existing.copy(alternateIds = altIds)
            }
        }
        return seen.values.toList()
    }
}

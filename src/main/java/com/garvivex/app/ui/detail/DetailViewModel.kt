/*
 * Loads one title's detail and publishes it, with its resolution options, suggested titles and
 * per-source quality labels, through read-only StateFlows backed by private MutableStateFlows.
 * loadDetail must run first: once detail is stored, it starts resolution and suggestion loading as
 * child coroutines that read the stored detail. Resolution rows come from the first source that
 * yields any: a fixed row for ug-prefixed ids, the detail's availableResolutions text, the
 * resolutions API, then the stream list. selectResolution lets the UI override the first row
 * picked automatically.
 */
package com.garvivex.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvivex.app.data.api.RetrofitClient
import com.garvivex.app.data.model.Movie
import com.garvivex.app.data.model.MovieDetail
import com.garvivex.app.data.model.ResolutionRow
import com.garvivex.app.data.repository.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DetailViewModel : ViewModel() {

    private val repository = MovieRepository()

    private val _detail = MutableStateFlow<MovieDetail?>(null)
    val detail: StateFlow<MovieDetail?> = _detail

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _resolutions = MutableStateFlow<List<ResolutionRow>>(emptyList())
    val resolutions: StateFlow<List<ResolutionRow>> = _resolutions

    private val _selectedResolution = MutableStateFlow<Int?>(null)
    val selectedResolution: StateFlow<Int?> = _selectedResolution

    private val _suggested = MutableStateFlow<List<Movie>>(emptyList())
    val suggested: StateFlow<List<Movie>> = _suggested

    /** Quality labels resolved for each source id (e.g. "1080p", "720p") */
    private val _qualityLabels = MutableStateFlow<Map<String, String>>(emptyMap())
    val qualityLabels: StateFlow<Map<String, String>> = _qualityLabels

    fun loadDetail(subjectId: String, alternateIds: List<String> = emptyList()) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // Ids starting with "ug_" are fetched from a separate service, and later steps
                // branch on the same prefix.
                val response = if (subjectId.startsWith("ug_")) {
                    RetrofitClient.ugApiService.getUgMovieDetail(subjectId)
                } else {
                    RetrofitClient.apiService.getMovieDetail(subjectId)
                }
                
                val data = response.data
                // A nonzero code counts as failure even when data is present, and the error falls
                // back to a fixed text when message is null.
                if (response.code != 0 || data == null) {
                    _error.value = response.message ?: "Failed to load details"
                } else {
                    // Detail is stored before the children start, because loadResolutions reads
                    // its episodes, availableResolutions and resourceDetectors.
                    _detail.value = data
                    // These children run alongside the label loop, so they may finish after the
                    // finally block has set isLoading back to false.
                    launch { loadResolutions(subjectId) }
                    launch { loadSuggested(data.subjectType, data.genre) }
                    // If there are alternate sources, fetch their quality labels from stream list
                    if (alternateIds.isNotEmpty() && !subjectId.startsWith("ug_")) {
                        val allIds = listOf(subjectId) + alternateIds
                        val labels = mutableMapOf<String, String>()
                        // Ids are queried one after another, and an id whose call throws or has no
                        // resolutions is simply missing from the map.
                        for (id in allIds) {
                            try {
                                val streamResp = repository.getStreamUrl(id)
                                val topRes = streamResp.data?.list
                                    ?.mapNotNull { it.resolution }
                                    ?.maxOrNull()
                                // For example, stream resolutions 480, 1080 and 720 give the label
                                // "1080p".
                                if (topRes != null) labels[id] = "${topRes}p"
                            } catch (_: Exception) {}
                        }
                        _qualityLabels.value = labels
                    }
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    private suspend fun loadResolutions(subjectId: String) {
        // 0️⃣ UG movies: a single fixed 720p Translated row
        if (subjectId.startsWith("ug_") || subjectId.startsWith("ugep_")) {
            // Null detail or episodes gives a count of 0.
            val totalEp = _detail.value?.episodes?.size ?: 0
            val ugRow = ResolutionRow(resolution = 720, label = "720p HD Translated", totalEpisode = totalEp)
            _resolutions.value = listOf(ugRow)
            // A selection the user already made is kept.
            if (_selectedResolution.value == null) _selectedResolution.value = 720
            return
        }

        // 1️⃣ Build rows from availableResolutions field if available
        var rows: List<ResolutionRow> = emptyList()
        val availRes = _detail.value?.availableResolutions
        if (!availRes.isNullOrEmpty()) {
            // strip non-digit/comma chars
            val cleaned = availRes.replace(Regex("[^0-9,]"), "")
            val resValues = cleaned.split(",")
                .mapNotNull { it.filter { c -> c.isDigit() }.toIntOrNull() }
                .distinct()
                .sortedDescending()   // highest first
            rows = resValues.map { res ->
                val label = when {
                    res >= 1080 -> "${res}p HD"
                    res >= 720  -> "${res}p"
                    res >= 480  -> "${res}p SD"
                    else        -> "${res}p"
                }
                ResolutionRow(
                    resolution   = res,
                    label        = label,
                    totalEpisode = _detail.value?.resourceDetectors?.firstOrNull()?.totalEpisode ?: 0
                )
            }
        }

        // 2️⃣ If no availableResolutions, try fetch from the resolutions API
        if (rows.isEmpty()) {
            try {
                val response   = RetrofitClient.apiService.getResolutions(subjectId)
                // Rows from the API are used in the order returned, so they are not sorted here.
                rows = response.data?.resolutions ?: emptyList()
            } catch (_: Exception) { }
        }

        // 3️⃣ Last resort: derive from stream list
        if (rows.isEmpty()) {
            try {
                rows = buildResolutionsFromStream(subjectId)
            } catch (_: Exception) { }
        }

        _resolutions.value = rows
        // After steps 1 or 3 the first row is the highest resolution, because both sort
        // descending.
        if (_selectedResolution.value == null && rows.isNotEmpty()) {
            _selectedResolution.value = rows.first().resolution
        }
    }

    /** Fallback: call getStreamUrl and extract distinct resolutions from `list` */
    private suspend fun buildResolutionsFromStream(subjectId: String): List<ResolutionRow> {
        val streamResponse = repository.getStreamUrl(subjectId)
        // Null data or a null list yields no rows, which leaves the resolution list empty.
        val streamList = streamResponse.data?.list ?: return emptyList()
        val resolutions = streamList.mapNotNull { it.resolution }.distinct().sortedDescending()
        return resolutions.map { res ->
            val label = when {
                res >= 1080 -> "${res}p HD"
                res >= 720  -> "${res}p"
                res >= 480  -> "${res}p SD"
                else        -> "${res}p"
            }
            // The stream list gives no episode count here, so each row gets 0.
            ResolutionRow(resolution = res, label = label, totalEpisode = 0)
        }
    }



    private suspend fun loadSuggested(subjectType: Int, genre: String?) {
        try {
            // Type 2 maps to tab 1 and every other type to tab 2.
            val tabId = if (subjectType == 2) 1 else 2
            // For example, "Action, Drama" gives "Action", and a null genre gives an empty string.
            val firstGenre = genre?.split(",")?.firstOrNull()?.trim() ?: ""
            val resp = RetrofitClient.apiService.getSuggestedMovies(tabId = tabId, genre = firstGenre, page = 1)
            // At most 20 suggestions are kept, and a failed call leaves the previous list
            // unchanged.
            _suggested.value = resp.data?.items?.take(20) ?: emptyList()
        } catch (_: Exception) { /* silently skip */ }
    }

    fun selectResolution(resolution: Int) {
        // The value is stored without checking that it matches any loaded row.
        _selectedResolution.value = resolution
    }
}

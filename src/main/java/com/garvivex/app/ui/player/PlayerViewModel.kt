/*
 * Loads stream links for a subject id that may carry season, episode and resolution query
 * parameters. It exposes the streams, the selected url, a loading flag, errors and titles to the
 * player UI as StateFlows. loadStream parses the id and starts a cancellable repository call. It
 * keeps only streams that have a link, sorted by resolution, then picks one and derives the
 * next-episode id. setTotalEpisodes and playNextEpisode reuse the season, episode and resolution
 * parsed by the latest loadStream call, so they depend on that call having run first.
 */
package com.garvivex.app.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvivex.app.data.model.StreamUrl
import com.garvivex.app.data.repository.MovieRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel : ViewModel() {

    private val repository = MovieRepository()

    private val _streams = MutableStateFlow<List<StreamUrl>>(emptyList())
    val streams: StateFlow<List<StreamUrl>> = _streams

    private val _streamUrl = MutableStateFlow<String?>(null)
    val streamUrl: StateFlow<String?> = _streamUrl

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _movieTitle = MutableStateFlow("PicaMovies")
    val movieTitle: StateFlow<String> = _movieTitle

    private val _episodeInfo = MutableStateFlow<String?>(null)
    val episodeInfo: StateFlow<String?> = _episodeInfo

    // next episode id — null means no next episode
    private val _nextEpisodeId = MutableStateFlow<String?>(null)
    val nextEpisodeId: StateFlow<String?> = _nextEpisodeId

    /**
     * The full id as last passed to loadStream, with its query; setTotalEpisodes strips the query
     * again to rebuild the next id.
     */
    private var rawSubjectId: String = ""
    private var currentSeason: Int = 0
    private var currentEp: Int = 0
    private var resolution: Int = 0
    private var loadJob: Job? = null

    // total episodes — 0 means unknown, otherwise limits the next episode
    private var totalEpisodes: Int = 0

    fun loadStream(subjectId: String) {
        rawSubjectId = subjectId

        // For "abc?season=1&episode=3&resolution=720" this gives cleanId "abc" and three
        // parameters. Pieces without "=" are dropped, a repeated key keeps its last value, and a
        // missing or non-numeric number becomes 0.
        val cleanId = subjectId.substringBefore("?")
        val paramStr = if (subjectId.contains("?")) subjectId.substringAfter("?") else ""

        val params = paramStr.split("&")
            .filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }

        resolution = params["resolution"]?.toIntOrNull() ?: 0
        currentSeason = params["season"]?.toIntOrNull() ?: 0
        currentEp = params["episode"]?.toIntOrNull() ?: 0

        // set episode info overlay e.g. "S1 · E3"
        _episodeInfo.value = if (currentSeason > 0 && currentEp > 0) {
            "S$currentSeason · E$currentEp"
        } else null

        // Streams and the selected url keep their previous values unless the new load succeeds;
        // a newer load cancels the one still running.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val response = repository.getStreamUrl(
                    subjectId = cleanId,
                    resolution = if (resolution > 0) resolution else null
                )
                val list = response?.data?.list
                // Success needs code 0 and at least one entry with a non-blank link; anything
                // else, including a null response, goes to the error branch.
                if (response?.code == 0 && !list.isNullOrEmpty() && list.any { !it.resourceLink.isNullOrBlank() }) {
                    val sorted = list
                        .filter { !it.resourceLink.isNullOrBlank() }
                        .sortedByDescending { it.resolution ?: 0 }

                    _streams.value = sorted
                    // A stream matching the requested resolution wins; otherwise the first after
                    // sorting, which has the highest resolution, is used (a null resolution counts
                    // as 0). Requesting 480 from 1080, 720 and 480 picks 480, and requesting none
                    // picks 1080.
                    _streamUrl.value = sorted.firstOrNull {
                        resolution > 0 && it.resolution == resolution
                    }?.resourceLink ?: sorted.first().resourceLink

                    // build next episode id from current params
                    _nextEpisodeId.value = buildNextEpisodeId(cleanId)
                } else {
                    _error.value = response?.message ?: "Stream not found"
                }
            } catch (e: Exception) {
                // Any exception but a cancellation becomes an error message; a cancelled load
                // leaves loading to the load that replaced it.
                if (e !is CancellationException) _error.value = "Failed to load video: ${e.message}"
            } finally {
                if (isActive) _isLoading.value = false
            }
        }
    }

    fun setMovieTitle(title: String) {
        _movieTitle.value = title
    }

    /**
     * Reruns buildNextEpisodeId with the season and episode of the latest load, so a known total
     * can drop or restore the next episode without reloading.
     */
    fun setTotalEpisodes(total: Int) {
        totalEpisodes = total
        // recalculate next episode now that we know the total
        _nextEpisodeId.value = buildNextEpisodeId(rawSubjectId.substringBefore("?"))
    }

    fun playNextEpisode() {
        // Does nothing when no next episode is known.
        val nextId = _nextEpisodeId.value ?: return
        loadStream(nextId)
    }

    /**
     * With season 1, episode 3 and resolution 720 this returns
     * "abc?season=1&episode=4&resolution=720". With a total of 3 it returns null, and it also
     * returns null unless both season and episode are set.
     */
    private fun buildNextEpisodeId(cleanId: String): String? {
        if (currentSeason > 0 && currentEp > 0) {
            val nextEp = currentEp + 1
            // don't offer next episode if we know it's the last one
            if (totalEpisodes > 0 && nextEp > totalEpisodes) {
                return null
            }
            val sb = StringBuilder()
            sb.append(cleanId)
            sb.append("?season=$currentSeason")
            sb.append("&episode=$nextEp")
            if (resolution > 0) sb.append("&resolution=$resolution")
            return sb.toString()
        }
        return null
    }

    fun selectStream(url: String) {
        _streamUrl.value = url
    }
}

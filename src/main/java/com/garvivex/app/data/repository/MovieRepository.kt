/*
 * Wraps the app's movie API calls for home sections, the hero slider, search, stream links and
 * filtered lists. Each method runs its call on the IO dispatcher and returns the service's
 * response unchanged on success. On failure it builds a response of the same type with a code, a
 * message and null data. Stream lookups pick one of two services by ID prefix, and UG results are
 * reshaped into the common StreamResponse form.
 */
package com.garvivex.app.data.repository

import android.util.Log
import com.garvivex.app.data.api.RetrofitClient
import com.garvivex.app.data.model.ApiResponse
import com.garvivex.app.data.model.StreamData
import com.garvivex.app.data.model.StreamResponse
import com.garvivex.app.data.model.StreamUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Every method converts failures into a response object with a code and message, so callers check the
 * code rather than catching exceptions.
 */
class MovieRepository {
    /**
     * Taken once when the repository is built and shared by all methods; the UG branch of
     * getStreamUrl uses RetrofitClient.ugApiService instead.
     */
    private val api = RetrofitClient.apiService

    suspend fun getHomeSections(tabId: Int = 1, page: Int = 1): ApiResponse {
        // Running on Dispatchers.IO keeps the network call and the error-body read off the
        // caller's thread, so these methods can be called from main-thread coroutines.
        return withContext(Dispatchers.IO) {
            try {
                api.getHomeTabs(tabId = tabId, page = page)
            } catch (e: HttpException) {
                // For HTTP failures the code is the status, for example 404, and the message is
                // the raw error body text; string() consumes the body, so it is read only once
                // here.
                val errorText = e.response()?.errorBody()?.string() ?: "Unknown HTTP error"
                ApiResponse(code = e.code(), message = errorText, data = null)
            } catch (e: Exception) {
                // Non-HTTP failures such as I/O errors get code -1, which keeps them apart from
                // HTTP status codes.
                ApiResponse(code = -1, message = e.message ?: "Network Exception", data = null)
            }
        }
    }

    suspend fun getHeroSlider(): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                api.getHeroSlider()
            } catch (e: Exception) {
                // With only one catch, an HttpException also ends up here, giving -1 and the
                // exception message instead of the status and error body.
                ApiResponse(code = -1, message = e.message ?: "Network Exception", data = null)
            }
        }
    }

    suspend fun searchMovies(
        keyword: String,
        page: Int = 1,
        tabId: Int? = null,
        genre: String? = null
    ): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                api.searchMovies(keyword, page, tabId, genre)
            } catch (e: HttpException) {
                val errorText = e.response()?.errorBody()?.string() ?: "Unknown HTTP error"
                ApiResponse(code = e.code(), message = errorText, data = null)
            } catch (e: Exception) {
                ApiResponse(code = -1, message = e.message ?: "Network Exception", data = null)
            }
        }
    }

    suspend fun getStreamUrl(subjectId: String, resolution: Int? = null): StreamResponse {
        return withContext(Dispatchers.IO) {
            try {
                // IDs with the "ugep_" or "ug_" prefix are resolved by the UG stream service
                if (subjectId.startsWith("ugep_") || subjectId.startsWith("ug_")) {
                    // For example, "ugep_42" gives episodeId "42" and urlId "ug_0", while "ug_7"
                    // gives a null episodeId and urlId "ug_7".
                    val episodeId = if (subjectId.startsWith("ugep_")) subjectId.removePrefix("ugep_") else null
                    // Episode IDs are sent as the episode, with a fixed placeholder subject ID
                    val urlId = if (subjectId.startsWith("ugep_")) "ug_0" else subjectId
                    Log.d("MovieRepo", "UG stream request: subjectId=$urlId episode=$episodeId")
                    val ugResponse = RetrofitClient.ugApiService.getUgStreamUrl(subjectId = urlId, episode = episodeId)
                    Log.d("MovieRepo", "UG stream response: code=${ugResponse.code} streamUrl=${ugResponse.data?.streamUrl} msg=${ugResponse.message}")
                    // Both checks must pass, so a code 0 reply with no streamUrl takes the else
                    // branch and returns code 0 with null data.
                    if (ugResponse.code == 0 && ugResponse.data?.streamUrl != null) {
                        // Returning from withContext here skips the main-service call below; the
                        // resolution argument is not used in this branch.
                        return@withContext StreamResponse(
                            code = 0,
                            message = "success",
                            data = StreamData(
                                list = listOf(
                                    StreamUrl(resourceLink = ugResponse.data.streamUrl, resolution = ugResponse.data.resolution ?: 720)
                                )
                            )
                        )
                    } else {
                        Log.w("MovieRepo", "UG stream failed: code=${ugResponse.code}, msg=${ugResponse.message}")
                        return@withContext StreamResponse(code = ugResponse.code, message = ugResponse.message ?: "Stream not found", data = null)
                    }
                }
                // Every ID without either UG prefix reaches this call, and resolution is passed
                // through even when it is null.
                api.getStreamUrl(subjectId = subjectId, resolution = resolution)
            } catch (e: HttpException) {
                val errorText = e.response()?.errorBody()?.string() ?: "Unknown HTTP error"
                // errorText was read once above and is reused for both the log and the response.
                Log.e("MovieRepo", "HTTP error fetching stream: ${e.code()} $errorText")
                StreamResponse(code = e.code(), message = errorText, data = null)
            } catch (e: Exception) {
                Log.e("MovieRepo", "Exception fetching stream: ${e.message}", e)
                StreamResponse(code = -1, message = e.message ?: "Network Exception", data = null)
            }
        }
    }

    /**
     * The genre defaults to an empty string, which is sent to the service as-is rather than as
     * null.
     */
    suspend fun getFilteredMovies(tabId: Int, genre: String = "", page: Int = 1): ApiResponse {
        return withContext(Dispatchers.IO) {
            try {
                api.getFilteredMovies(tabId, genre, page)
            } catch (e: HttpException) {
                val errorText = e.response()?.errorBody()?.string() ?: "Unknown HTTP error"
                ApiResponse(code = e.code(), message = errorText, data = null)
            } catch (e: Exception) {
                ApiResponse(code = -1, message = e.message ?: "Network Exception", data = null)
            }
        }
    }
}

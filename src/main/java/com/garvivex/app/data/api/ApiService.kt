/*
 * Declares the Retrofit endpoints of the hub API. Every call targets the same script and picks its
 * handler through a fixed action query parameter in the path. Retrofit appends each annotated
 * argument as a further query parameter. All methods are suspending, and their bodies are turned
 * into the response models by the Gson converter set on the client.
 */
package com.garvivex.app.data.api

import com.garvivex.app.data.model.ApiResponse
import com.garvivex.app.data.model.DetailResponse
import com.garvivex.app.data.model.ResolutionsResponse
import com.garvivex.app.data.model.StreamResponse
import com.garvivex.app.data.model.UpdateResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {

    /**
     * Sends the tab id and the page number with action=home.
     */
    @GET("garvivex_api.php?action=home")
    suspend fun getHomeTabs(
        @Query("tabId") tabId: Int,
        @Query("page") page: Int
    ): ApiResponse

    @GET("garvivex_api.php?action=hero")
    suspend fun getHeroSlider(): ApiResponse

    /**
     * A null tabId or genre drops the parameter from the URL rather than sending an empty value.
     */
    @GET("garvivex_api.php?action=search")
    suspend fun searchMovies(
        @Query("keyword") keyword: String,
        @Query("page") page: Int,
        @Query("tabId") tabId: Int?,
        @Query("genre") genre: String?
    ): ApiResponse

    @GET("garvivex_api.php?action=detail")
    suspend fun getMovieDetail(
        @Query("subjectId") subjectId: String
    ): DetailResponse

    // Suggested movies using the filter API
    @GET("garvivex_api.php?action=filter")
    suspend fun getSuggestedMovies(
        @Query("tabId") tabId: Int,
        @Query("genre") genre: String = "",
        @Query("page") page: Int = 1
    ): ApiResponse

    // Filter API to get movies by tabId and genre
    @GET("garvivex_api.php?action=filter")
    suspend fun getFilteredMovies(
        @Query("tabId") tabId: Int,
        @Query("genre") genre: String = "",
        @Query("page") page: Int = 1
    ): ApiResponse

    /**
     * A null resolution leaves the parameter out of the URL entirely, so the request carries only
     * subjectId.
     */
    @GET("garvivex_api.php?action=stream")
    suspend fun getStreamUrl(
        @Query("subjectId") subjectId: String,
        @Query("resolution") resolution: Int? = null
    ): StreamResponse

    /**
     * The episode defaults to 1, so callers can omit it for a single-part title.
     */
    @GET("garvivex_api.php?action=resolutions")
    suspend fun getResolutions(
        @Query("subjectId") subjectId: String,
        @Query("episode") episode: Int = 1
    ): ResolutionsResponse

    /**
     * Takes no parameters; the request carries only action=update.
     */
    @GET("garvivex_api.php?action=update")
    suspend fun checkForUpdate(): UpdateResponse
}

package com.garvivex.app.data.api

import com.garvivex.app.data.model.DetailResponse
import com.garvivex.app.data.model.UgCatalogResponse
import com.garvivex.app.data.model.UgSearchResponse
import com.garvivex.app.data.model.UgStreamResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Every call goes through proxy.php and is signed like the main API.
 */
interface UgApiService {

    /**
     * Get the UG catalog.
     * @param v Version parameter sent to the backend, 2 by default.
     */
    @GET("proxy.php?action=ug_catalog")
    suspend fun getUgCatalog(@Query("v") v: Int = 2): UgCatalogResponse

    /**
     * Get a further page of the UG catalog for one VJ.
     */
    @GET("proxy.php?action=ug_catalog")
    suspend fun getUgCatalogMore(
        @Query("vjname") vjname: String,
        @Query("page") page: Int
    ): UgCatalogResponse

    /** Get stream URL for a UG title. The episode is optional. */
    @GET("proxy.php?action=ug_stream")
    suspend fun getUgStreamUrl(
        @Query("subjectId") subjectId: String,
        @Query("episode") episode: String? = null
    ): UgStreamResponse

    /** Full detail for one UG movie or series. */
    @GET("proxy.php?action=ug_detail")
    suspend fun getUgMovieDetail(
        @Query("subjectId") subjectId: String
    ): DetailResponse

    /**
     * Search the UG library by keyword.
     */
    @GET("proxy.php?action=ug_search")
    suspend fun searchUg(
        @Query("keyword") keyword: String
    ): UgSearchResponse
}

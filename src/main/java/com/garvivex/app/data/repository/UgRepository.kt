/*
 * Wraps the shared Retrofit UG service in suspend calls that unwrap its response envelope,
 * accepting a result only when code is 0 and the payload list is non-null.
 */
package com.garvivex.app.data.repository

import com.garvivex.app.data.api.RetrofitClient
import com.garvivex.app.data.api.UgApiService
import com.garvivex.app.data.model.UgCategory
import com.garvivex.app.data.model.UgMovie

class UgRepository {
    private val api = RetrofitClient.ugApiService

    suspend fun getCatalog(): List<UgCategory> {
        val resp = api.getUgCatalog()
        if (resp.code == 0 && resp.data?.categories != null) return resp.data.categories
        // Any other outcome throws, carrying the server message or a fixed fallback.
        throw Exception(resp.message ?: "Failed to load catalog")
    }

    suspend fun getMoreForVj(vjName: String, page: Int): List<UgMovie> {
        val resp = api.getUgCatalogMore(vjName, page)
        if (resp.code == 0 && resp.data?.categories != null)
            return resp.data.categories.flatMap { it.movies ?: emptyList() }
        // Unlike catalog and search, a failed response here returns an empty list instead of
        // throwing.
        return emptyList()
    }

    suspend fun search(keyword: String): List<UgMovie> {
        val resp = api.searchUg(keyword)
        if (resp.code == 0 && resp.data?.items != null) return resp.data.items
        throw Exception(resp.message ?: "Search failed")
    }
}

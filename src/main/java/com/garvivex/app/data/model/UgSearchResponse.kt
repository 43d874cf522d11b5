/*
 * Envelope for search results: a status code, an optional message and optional data.
 */
package com.garvivex.app.data.model

data class UgSearchResponse(
    val code: Int,
    val message: String?,
    val data: UgSearchData?
)

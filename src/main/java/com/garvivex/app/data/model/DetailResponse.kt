/*
 * Wraps a detail response: status code, optional message, optional movie detail.
 */
package com.garvivex.app.data.model

data class DetailResponse(
    val code: Int,
    val message: String?,
    val data: MovieDetail?
)

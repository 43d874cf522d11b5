/*
 * Pairs a required numeric code with an optional message and a nullable StreamData payload.
 */
package com.garvivex.app.data.model

data class StreamResponse(
    val code: Int,
    val message: String?,
    val data: StreamData?
)

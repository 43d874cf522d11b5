/*
 * Wraps a paged list response: status code, optional message, optional data.
 */
package com.garvivex.app.data.model

data class ApiResponse(
    val code: Int,
    val message: String?,
    val data: PagedData?
)

/*
 * Pairs an Int code and an optional message with an optional ResolutionsData payload.
 */
package com.garvivex.app.data.model

data class ResolutionsResponse(
    val code: Int,
    val message: String?,
    val data: ResolutionsData?
)

/*
 * Carries one stream link and its resolution as an integer; either may be null.
 */
package com.garvivex.app.data.model

data class StreamUrl(
    val resourceLink: String?,
    val resolution: Int?
)

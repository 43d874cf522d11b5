/*
 * Describes a stream URL and resolution, with an optional list of UgQuality choices.
 */
package com.garvivex.app.data.model

data class UgStreamData(
    val streamUrl: String?,
    val resolution: Int?,
    val vjname: String?,
    val qualities: List<UgQuality>? = null
)

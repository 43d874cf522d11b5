package com.garvivex.app.data.model

/**
 * An image reference as the API sends it: an object holding the image's URL.
 */
data class Cover(
    val url: String?
)

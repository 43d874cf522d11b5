/*
 * Wraps a nullable list of StreamUrl entries, so a missing list stays distinct from an empty one.
 */
package com.garvivex.app.data.model

data class StreamData(
    val list: List<StreamUrl>?
)

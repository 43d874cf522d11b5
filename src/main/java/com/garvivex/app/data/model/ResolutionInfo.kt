/*
 * Pairs an Int resolution with its label; totalEpisode defaults to 0.
 */
package com.garvivex.app.data.model

data class ResolutionInfo(
    val resolution: Int,
    val label: String,
    val totalEpisode: Int = 0
)

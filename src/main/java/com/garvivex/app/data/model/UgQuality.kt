/*
 * Pairs a numeric resolution with its display label.
 */
package com.garvivex.app.data.model

data class UgQuality(
    val resolution: Int,
    val label: String
)

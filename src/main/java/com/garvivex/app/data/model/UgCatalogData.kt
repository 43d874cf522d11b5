/*
 * Wraps a nullable list of UgCategory entries, so a missing list stays distinct from an empty one.
 */
package com.garvivex.app.data.model

data class UgCatalogData(
    val categories: List<UgCategory>?
)

/*
 * Names one category with a required name and a nullable list of UgMovie entries.
 */
package com.garvivex.app.data.model

data class UgCategory(
    val name: String,
    val movies: List<UgMovie>?
)

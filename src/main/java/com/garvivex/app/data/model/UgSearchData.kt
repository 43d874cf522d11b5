/*
 * Wraps the UgMovie search results; the list itself may be null.
 */
package com.garvivex.app.data.model

data class UgSearchData(
    val items: List<UgMovie>?
)

/*
 * Holds the details of one title as read from JSON by Gson; each property matches the JSON key of
 * the same name, except availableResolutions, which Gson reads from "available_resolutions".
 */
package com.garvivex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Nullable properties may be null when their values are absent.
 */
data class MovieDetail(
    val subjectId: String,
    val subjectType: Int,
    val title: String,
    val description: String?,
    val releaseDate: String?,
    val genre: String?,
    val cover: Cover?,
    val stills: Cover?,
    val imdbRatingValue: String?,
    val contentRating: String?,
    val countryName: String?,
    val language: String?,
    val seNum: Int?,
    val staffList: List<StaffMember>?,
    val resourceDetectors: List<ResourceDetector>?,
    val subtitles: String?,
    val viewers: Int?,
    @SerializedName("available_resolutions")
    val availableResolutions: String? = null,
    val episodes: List<UgEpisode>? = null
)

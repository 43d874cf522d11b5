/*
 * Describes the latest app version, whether updating is required, its notes and URL.
 */
package com.garvivex.app.data.model

data class UpdateData(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val isRequired: Boolean,
    val releaseNotes: String,
    val updateUrl: String
)

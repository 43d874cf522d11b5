/*
 * Envelope for an update check: a status code and optional UpdateData.
 */
package com.garvivex.app.data.model

data class UpdateResponse(
    val code: Int,
    val data: UpdateData?
)

/*
 * Envelope for stream data; Gson reads message from the JSON key "msg".
 */
package com.garvivex.app.data.model

import com.google.gson.annotations.SerializedName

data class UgStreamResponse(
    val code: Int,
    @SerializedName("msg")
    val message: String?,
    val data: UgStreamData?
)

/*
 * Wraps a toplist reply; only data is declared nullable, so callers must check it before use.
 */
package com.lanlavia.android.data.model

import com.google.gson.annotations.SerializedName

data class ToplistsResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: ToplistsData?
)

/*
 * Gson maps each JSON key named in @SerializedName onto the matching property of one toplist
 * entry.
 */
package com.lanlavia.android.data.model

import com.google.gson.annotations.SerializedName

data class ToplistItem(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("pic")
    val pic: String,
    @SerializedName("updateFrequency")
    val updateFrequency: String,
    @SerializedName("url")
    val url: String
)

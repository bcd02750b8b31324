/*
 * Groups the parsed toplist entries with the source string sent beside them.
 */
package com.lanlavia.android.data.model

import com.google.gson.annotations.SerializedName

data class ToplistsData(
    @SerializedName("list")
    val list: List<ToplistItem>,
    @SerializedName("source")
    val source: String
)

package com.lanlavia.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 版本信息模型
 */
data class VersionInfo(
    val current: String,
    val latest: String,
    @SerializedName("latest_content")
    val latestContent: String?,
    @SerializedName("latest_url")
    val latestUrl: String?,
    val number: Int
)

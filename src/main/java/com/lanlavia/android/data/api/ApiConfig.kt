/*
 * Resolves both base URLs on every read, so a system property set before the clients are first
 * built overrides the built-in default.
 */
package com.lanlavia.android.data.api

/**
 * 接口地址：音乐接口和用户接口的唯一设置，可用系统属性改为本机的 stub 服务器
 */
object ApiConfig {
    val musicBaseUrl: String
        get() = System.getProperty("lanlavia.music.baseUrl") ?: "https://music-dl.example/"

    val userBaseUrl: String
        get() = System.getProperty("lanlavia.user.baseUrl") ?: "https://user-api.example/"
}

package com.lanlavia.android.data.model

/**
 * 歌曲数据模型（音乐接口返回的 JSON 与播放状态里保存的 JSON 都是这个形状）
 */
data class Song(
    val id: String = "",
    val name: String = "",
    val artist: String = "",
    val album: String = "",
    val url: String = "",
    val pic: String = "",
    val lrc: String = "",
    val platform: String = ""
)

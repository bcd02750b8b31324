package com.lanlavia.android.data.model

/**
 * 备份歌曲数据模型
 */
data class BackupSong(
    val id: String,
    val name: String,
    val title: String,
    val artist: String,
    val singer: String,
    val album: String,
    val pic: String,
    val duration: Int,
    val source: String,
    val platform: String,
    val addedAt: String
)

package com.lanlavia.android.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 歌单
 */
@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val description: String = "",
    val isSystemPlaylist: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val neteasePlaylistUrl: String? = null
)

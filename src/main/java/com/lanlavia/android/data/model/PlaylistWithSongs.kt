/*
 * Pairs a playlist with its songs loaded by Room. sortedSongs sorts by position on each read and
 * keeps the loaded order among songs with equal positions.
 */
package com.lanlavia.android.data.model

import androidx.room.Embedded
import androidx.room.Relation

/**
 * 歌单及其歌曲
 */
data class PlaylistWithSongs(
    @Embedded
    val playlist: Playlist,
    @Relation(parentColumn = "id", entityColumn = "playlistId")
    val songs: List<PlaylistSong>
) {
    val sortedSongs: List<PlaylistSong>
        get() = songs.sortedBy { it.position }
}

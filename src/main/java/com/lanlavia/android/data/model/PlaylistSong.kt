/*
 * Defines the playlist song row, plus conversions between it and Song, the model returned by the
 * music API.
 */
package com.lanlavia.android.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 歌单中的一首歌；同一歌单里 songId 唯一
 */
@Entity(
    tableName = "playlist_songs",
    indices = [Index(value = ["playlistId", "songId"], unique = true)]
)
data class PlaylistSong(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val playlistId: Long,
    val songId: String,
    val songName: String,
    val artist: String,
    val album: String,
    val pic: String,
    val platform: String,
    val url: String = "",
    val position: Int = 0,
    val addedAt: Long = System.currentTimeMillis()
)

/**
 * id and position keep their defaults of 0, so Room assigns the id and position stays 0 unless the
 * caller sets it. lrc is not stored.
 */
fun Song.toPlaylistSong(playlistId: Long): PlaylistSong = PlaylistSong(
    playlistId = playlistId,
    songId = id,
    songName = name,
    artist = artist,
    album = album,
    pic = pic,
    platform = platform,
    url = url
)

/**
 * lrc is not carried over, so the result gets the Song default for that field.
 */
fun PlaylistSong.toSong(): Song = Song(
    id = songId,
    name = songName,
    artist = artist,
    album = album,
    url = url,
    pic = pic,
    platform = platform
)

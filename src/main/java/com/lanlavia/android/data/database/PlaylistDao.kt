/*
 * Gives access to playlists and their songs. The Flow queries re-emit whenever either table
 * changes, while the suspend ones run once. Order within a playlist is kept in the position
 * column: getMaxPosition reads its highest value and updateSongPosition rewrites single rows.
 */
package com.lanlavia.android.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.lanlavia.android.data.model.Playlist
import com.lanlavia.android.data.model.PlaylistSong
import com.lanlavia.android.data.model.PlaylistWithSongs
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {

    // 系统歌单（我喜欢的音乐）在最前，其余按创建时间
    @Transaction
    @Query("SELECT * FROM playlists ORDER BY isSystemPlaylist DESC, createdAt ASC")
    fun getAllPlaylists(): Flow<List<PlaylistWithSongs>>

    @Transaction
    @Query("SELECT * FROM playlists WHERE id = :playlistId")
    fun getPlaylistById(playlistId: Long): Flow<PlaylistWithSongs?>

    @Transaction
    @Query("SELECT * FROM playlists WHERE id = :playlistId")
    suspend fun getPlaylistByIdOnce(playlistId: Long): PlaylistWithSongs?

    @Insert
    suspend fun insertPlaylist(playlist: Playlist): Long

    @Update
    suspend fun updatePlaylist(playlist: Playlist)

    /**
     * This removes only the playlist row. The entities declare no foreign key, so the playlist's
     * songs stay in playlist_songs unless deleteAllSongsFromPlaylist is also called.
     */
    @Query("DELETE FROM playlists WHERE id = :playlistId")
    suspend fun deletePlaylistById(playlistId: Long)

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun deleteAllSongsFromPlaylist(playlistId: Long)

    @Query("SELECT * FROM playlist_songs WHERE playlistId = :playlistId ORDER BY position ASC")
    suspend fun getSongsFromPlaylist(playlistId: Long): List<PlaylistSong>

    @Query("UPDATE playlist_songs SET position = :position WHERE id = :id")
    suspend fun updateSongPosition(id: Long, position: Int)

    /**
     * MAX over no rows gives SQL NULL, so an empty playlist returns null rather than a number.
     */
    @Query("SELECT MAX(position) FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun getMaxPosition(playlistId: Long): Int?

    // 歌单里已有同一 songId 时忽略，返回 -1
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSongToPlaylist(song: PlaylistSong): Long

    /**
     * With IGNORE, songs whose songId is already in that playlist are skipped silently, and the
     * rest are inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSongsToPlaylist(songs: List<PlaylistSong>)

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId AND songId = :songId")
    suspend fun removeSongFromPlaylist(playlistId: Long, songId: String)

    /**
     * The unique (playlistId, songId) index keeps this count at 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM playlist_songs WHERE playlistId = :playlistId AND songId = :songId")
    suspend fun isSongInPlaylist(playlistId: Long, songId: String): Int

    /**
     * Returns how many system playlists exist, not a boolean; 0 means there are none.
     */
    @Query("SELECT COUNT(*) FROM playlists WHERE isSystemPlaylist")
    suspend fun hasFavoritePlaylist(): Int

    @Query("SELECT * FROM playlist_songs")
    suspend fun getAllSongs(): List<PlaylistSong>

    @Update
    suspend fun updateSong(song: PlaylistSong)

    @Query("DELETE FROM playlist_songs")
    suspend fun deleteAllSongs()

    @Query("DELETE FROM playlists")
    suspend fun deleteAllPlaylists()
}

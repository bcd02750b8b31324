/*
 * Mediates playlist reads and writes between callers and PlaylistDao, adding rules the DAO calls
 * alone do not apply. Reads pass straight through as Flows. Most suspend writers first load the
 * playlist once to skip missing ids and protect system playlists. Song order is kept in an integer
 * position column, and the add methods read the SongAddPosition preference on each call to place
 * new songs either at the front, shifting existing rows down, or after the current maximum. The
 * favorite playlist is found by its isSystemPlaylist flag and is created on demand by
 * ensureFavoritePlaylist.
 */
package com.lanlavia.android.data.repository

import android.content.Context
import com.lanlavia.android.data.database.PlaylistDao
import com.lanlavia.android.data.model.Playlist
import com.lanlavia.android.data.model.PlaylistWithSongs
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.model.toPlaylistSong
import com.lanlavia.android.data.preferences.PlaylistPreferences
import com.lanlavia.android.data.preferences.SongAddPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * The context is used only to build a PlaylistPreferences instance each time songs are added.
 */
class PlaylistRepository(
    private val playlistDao: PlaylistDao,
    private val context: Context
) {
    
    companion object {
        /**
         * Name given to the favorite playlist when ensureFavoritePlaylist creates it;
         * updatePlaylist never changes a system playlist's name afterwards.
         */
        const val FAVORITE_PLAYLIST_NAME = "我喜欢的音乐"
    }
    
    fun getAllPlaylists(): Flow<List<PlaylistWithSongs>> {
        return playlistDao.getAllPlaylists()
    }
    
    fun getPlaylistById(playlistId: Long): Flow<PlaylistWithSongs?> {
        return playlistDao.getPlaylistById(playlistId)
    }
    
    suspend fun createPlaylist(name: String, description: String = ""): Long {
        val playlist = Playlist(
            name = name,
            description = description,
            isSystemPlaylist = false
        )
        return playlistDao.insertPlaylist(playlist)
    }
    
    suspend fun updatePlaylist(playlistId: Long, name: String, description: String) {
        val playlistWithSongs = playlistDao.getPlaylistByIdOnce(playlistId)
        // An unknown id returns silently, so nothing is written.
        val playlist = playlistWithSongs?.playlist ?: return
        
        if (playlist.isSystemPlaylist) {
            // 系统播放列表只能更新描述
            playlistDao.updatePlaylist(
                playlist.copy(
                    description = description,
                    updatedAt = System.currentTimeMillis()
                )
            )
        } else {
            // Only user playlists take the new name; for system playlists the name argument is
            // ignored.
            playlistDao.updatePlaylist(
                playlist.copy(
                    name = name,
                    description = description,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }
    
    suspend fun deletePlaylist(playlistId: Long) {
        val playlistWithSongs = playlistDao.getPlaylistByIdOnce(playlistId)
        val playlist = playlistWithSongs?.playlist ?: return
        
        // System playlists can never be deleted through this method; the call just returns.
        if (playlist.isSystemPlaylist) {
            return
        }
        
        // The playlist's song rows are cleared before the playlist row itself is removed.
        playlistDao.deleteAllSongsFromPlaylist(playlistId)
        playlistDao.deletePlaylistById(playlistId)
    }
    
    /**
     * Returns false without writing when the song is already present. Otherwise it returns whether
     * the insert gave a row id above 0. For BOTTOM with positions 0 to 4, getMaxPosition gives 4
     * and the song goes to 5. In an empty playlist the null maximum becomes -1, so the song goes
     * to 0.
     */
    suspend fun addSongToPlaylist(playlistId: Long, song: Song): Boolean {
        if (isSongInPlaylist(playlistId, song.id)) {
            return false
        }
        
        val playlistPreferences = PlaylistPreferences(context)
        val addPosition = playlistPreferences.songAddPosition.first()
        
        val position = when (addPosition) {
            SongAddPosition.TOP -> {
                // 将现有歌曲的位置都向后移动
                val existingSongs = playlistDao.getSongsFromPlaylist(playlistId)
                // Each existing row is updated one at a time, so positions 0, 1, 2 become 1, 2, 3,
                // which frees position 0 for the new song.
                existingSongs.forEach { existingSong ->
                    playlistDao.updateSongPosition(existingSong.id, existingSong.position + 1)
                }
                0
            }
            SongAddPosition.BOTTOM -> {
                val maxPosition = playlistDao.getMaxPosition(playlistId) ?: -1
                maxPosition + 1
            }
        }
        
        val playlistSong = song.toPlaylistSong(playlistId).copy(position = position)
        return playlistDao.insertSongToPlaylist(playlistSong) > 0L
    }
    
    suspend fun removeSongFromPlaylist(playlistId: Long, songId: String) {
        playlistDao.removeSongFromPlaylist(playlistId, songId)
    }
    
    /**
     * Songs whose id already matches a row's songId are skipped silently. If none remain, the
     * method returns before any positions are shifted.
     */
    suspend fun addSongsToPlaylist(playlistId: Long, songs: List<Song>) {
        val playlistPreferences = PlaylistPreferences(context)
        val addPosition = playlistPreferences.songAddPosition.first()
        val existingSongs = playlistDao.getSongsFromPlaylist(playlistId)
        val existingIds = existingSongs.map { it.songId }.toSet()

        val songsToAdd = songs.filter { !existingIds.contains(it.id) }
        if (songsToAdd.isEmpty()) return

        val startPosition = when (addPosition) {
            SongAddPosition.TOP -> {
                // 将现有歌曲的位置都向后移动
                val currentSongs = playlistDao.getSongsFromPlaylist(playlistId)
                // Existing rows move down by the number of new songs. With two new songs, rows at
                // 0 and 1 move to 2 and 3, and the new songs take 0 and 1 in input order.
                val shiftCount = songsToAdd.size
                currentSongs.forEach { song ->
                    playlistDao.updateSongPosition(song.id, song.position + shiftCount)
                }
                0
            }
            SongAddPosition.BOTTOM -> {
                val maxPosition = playlistDao.getMaxPosition(playlistId) ?: -1
                // With a maximum of 4 and three new songs, they get positions 5, 6 and 7.
                maxPosition + 1
            }
        }

        // Batch insert all songs with sequential positions
        val playlistSongs = songsToAdd.mapIndexed { index, song ->
            song.toPlaylistSong(playlistId).copy(position = startPosition + index)
        }
        playlistDao.insertSongsToPlaylist(playlistSongs)
    }
    
    suspend fun isSongInPlaylist(playlistId: Long, songId: String): Boolean {
        return playlistDao.isSongInPlaylist(playlistId, songId) > 0
    }
    
    suspend fun ensureFavoritePlaylist(): Long {
        val hasFavorite = playlistDao.hasFavoritePlaylist()
        // When a favorite exists, its id is read from the first emission of the all-playlists
        // Flow, taking the first system playlist. Otherwise a new system playlist is inserted and
        // its row id is returned.
        if (hasFavorite > 0) {
            // 已存在时返回它的实际 id（恢复备份后收藏歌单会以新 id 重建）
            return playlistDao.getAllPlaylists().first()
                .first { it.playlist.isSystemPlaylist }.playlist.id
        }
        
        val favoritePlaylist = Playlist(
            name = FAVORITE_PLAYLIST_NAME,
            description = "收藏你喜欢的音乐",
            isSystemPlaylist = true
        )
        return playlistDao.insertPlaylist(favoritePlaylist)
    }
    
    suspend fun getFavoritePlaylistId(): Long {
        // May create the favorite playlist as a side effect.
        return ensureFavoritePlaylist()
    }
    
    suspend fun updatePlaylistFromNetease(
        playlistId: Long,
        playlistUrl: String,
        songs: List<Song>,
        overwrite: Boolean
    ) {
        val playlistWithSongs = playlistDao.getPlaylistByIdOnce(playlistId)
        val playlist = playlistWithSongs?.playlist ?: return
        
        // Without overwrite, songs are merged through addSongsToPlaylist, which follows the
        // position preference and skips songs already present. With overwrite, all rows are
        // replaced by the given list at positions 0 to n-1.
        if (!overwrite) {
            addSongsToPlaylist(playlistId, songs)
        } else {
            // 覆盖模式：先删除所有旧数据，再添加
            playlistDao.deleteAllSongsFromPlaylist(playlistId)
            
            val playlistSongs = songs.mapIndexed { index, song ->
                song.toPlaylistSong(playlistId).copy(position = index)
            }
            playlistDao.insertSongsToPlaylist(playlistSongs)
        }
        
        // Uses the playlist row loaded before the song changes, so only the URL and updatedAt
        // differ from what was stored.
        playlistDao.updatePlaylist(
            playlist.copy(
                neteasePlaylistUrl = playlistUrl,
                updatedAt = System.currentTimeMillis()
            )
        )
    }
    
    /**
     * Rewrites every songId containing an underscore to the text after its last underscore, so
     * "12_345" becomes "345". Returns the counts of fixed and failed rows.
     */
    suspend fun fixLegacyData(): Pair<Int, Int> {
        val allSongs = playlistDao.getAllSongs()
        var fixedCount = 0
        var failedCount = 0
        
        allSongs.forEach { song ->
            try {
                if (song.songId.contains("_")) {
                    val parts = song.songId.split("_")
                    if (parts.size >= 2) {
                        val realSongId = parts.last()
                        val fixedSong = song.copy(songId = realSongId)
                        playlistDao.updateSong(fixedSong)
                        fixedCount++
                    }
                }
            } catch (e: Exception) {
                // A failing update is counted, and the loop continues with the remaining songs.
                failedCount++
            }
        }
        
        return Pair(fixedCount, failedCount)
    }
    
    suspend fun clearAllPlaylistData() {
        // Song rows are deleted before the playlists that hold them.
        playlistDao.deleteAllSongs()
        playlistDao.deleteAllPlaylists()
    }
}

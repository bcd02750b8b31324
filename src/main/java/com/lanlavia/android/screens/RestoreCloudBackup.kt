/*
 * Restores playlists and the play queue from a cloud backup. It fetches user info with the current
 * token, decodes the backup string, wipes local playlist data, and rebuilds favourites and user
 * playlists through the view model. It then restarts playback through MusicPlayer. Progress and
 * outcome are reported only as Toasts, and nothing is returned to the caller.
 */
package com.lanlavia.android.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanlavia.android.data.repository.UserRepository
import com.lanlavia.android.player.MusicPlayer
import com.lanlavia.android.utils.BackupConverter
import com.lanlavia.android.utils.CloudBackupEncoder
import com.lanlavia.android.viewmodel.PlaylistViewModel
import kotlinx.coroutines.delay

/**
 * 从云端恢复歌单数据
 */
suspend fun restoreCloudBackup(
    context: Context,
    userRepository: UserRepository,
    currentToken: MutableState<String?>,
    playlistViewModel: PlaylistViewModel
) {
    try {
        Toast.makeText(context, "正在恢复...", Toast.LENGTH_SHORT).show()
        
        // A null token throws here, and the outer catch reports it as an exception Toast.
        val token = currentToken.value!!
        val result = userRepository.getUserInfoWithBackup(token)
        
        // The third destructured component is the backup string. The onSuccess lambda is inline,
        // which is why the suspending delay below can be called inside it.
        result.onSuccess { (_, _, cloudData) ->
            if (!cloudData.isNullOrEmpty()) {
                // 解码数据
                val backupData = CloudBackupEncoder.decode(cloudData)
                
                // This check comes before clearing, so an undecodable backup leaves the current
                // playlists untouched.
                if (backupData == null) {
                    Toast.makeText(context, "备份数据解析失败", Toast.LENGTH_SHORT).show()
                    // This exits only the lambda. The result is a success, so onFailure below does
                    // nothing either.
                    return@onSuccess
                }
                
                // 清空所有播放列表数据
                playlistViewModel.clearAllPlaylistData()

                // 重新初始化收藏歌单
                playlistViewModel.reinitializeFavoritePlaylist()

                // 等待初始化完成
                delay(500)

                // These two totals feed the final summary Toast.
                var restoredCount = 0
                var totalSongs = 0

                backupData.playlists.forEach { backupPlaylist ->
                    try {
                        // 转换歌曲列表为 App 格式
                        val songs = backupPlaylist.songs.map { backupSong ->
                            with(BackupConverter) { backupSong.toSong() }
                        }

                        // Songs from a system playlist merge into favourites. They count only if
                        // at least one song was actually added.
                        if (backupPlaylist.isSystemPlaylist()) {
                            // 系统歌单：添加到收藏
                            val addedCount = playlistViewModel.addSongsToFavoritesSync(songs)
                            if (addedCount > 0) {
                                restoredCount++
                                totalSongs += addedCount
                            }
                        } else {
                            // 非系统歌单：创建新歌单
                            playlistViewModel.createPlaylistWithSongs(
                                name = backupPlaylist.name,
                                description = backupPlaylist.description ?: "",
                                songs = songs
                            )
                            // A user playlist counts whenever creation returns, and all of its
                            // converted songs go into the song total.
                            restoredCount++
                            totalSongs += songs.size
                        }
                    } catch (e: Exception) {
                        // A failing playlist is skipped before its counters change, and the
                        // remaining playlists still restore.
                        e.printStackTrace()
                    }
                }

                // 处理播放队列
                if (backupData.currentPlaylist.playlist.isNotEmpty()) {
                    try {
                        val rawPlaylist = backupData.currentPlaylist
                        val songs = rawPlaylist.playlist.map { backupSong ->
                            with(BackupConverter) { backupSong.toSong() }
                        }
                        // An index outside the queue falls back to the first song. For example,
                        // index 5 with 3 songs, or index -1, both start at 0.
                        val currentIndex = rawPlaylist.currentIndex

                        // 设置播放队列
                        if (currentIndex >= 0 && currentIndex < songs.size) {
                            MusicPlayer.playSongs(songs, currentIndex)
                        } else {
                            MusicPlayer.playSongs(songs, 0)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                Toast.makeText(
                    context,
                    "恢复完成！\n歌单：$restoredCount 个\n歌曲：$totalSongs 首",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(context, "云端没有备份数据", Toast.LENGTH_SHORT).show()
            }
        }
        
        result.onFailure { e ->
            Toast.makeText(context, "恢复失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Catches errors outside the per-playlist and queue handlers, such as the null token or a
        // repository call that throws.
        Toast.makeText(context, "恢复异常: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

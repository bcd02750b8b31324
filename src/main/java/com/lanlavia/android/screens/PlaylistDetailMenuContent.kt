/*
 * Renders the overflow menu entries for a playlist detail screen. Each item first closes the menu
 * through showMenu. It then either starts playback directly or sets one of the dialog flags owned
 * by the caller, which shows the matching dialog. Play all and batch download do nothing on an
 * empty playlist, and delete is left out for system playlists.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavia.android.data.model.PlaylistWithSongs
import com.lanlavia.android.data.model.toSong
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.viewmodel.PlayerViewModel

@Composable
internal fun ColumnScope.PlaylistDetailMenuContent(
    playlist: PlaylistWithSongs,
    playerViewModel: PlayerViewModel,
    maxPlaylistSize: Int,
    showMenu: MutableState<Boolean>,
    playRangeStart: MutableState<String>,
    playRangeEnd: MutableState<String>,
    showPlayAllWarning: MutableState<Boolean>,
    currentAudioQuality: State<AudioQuality>,
    showBatchDownloadDialog: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("播放全部") },
        onClick = {
            showMenu.value = false
            if (playlist.songs.isNotEmpty()) {
                // Playback follows sortedSongs order, with each stored entry converted to a Song.
                val songs = playlist.sortedSongs.map { it.toSong() }
                // 歌曲数超过上限时先让用户选择播放范围
                if (songs.size > maxPlaylistSize) {
                    // The range fields are prefilled as one-based text for the warning dialog to
                    // edit. For example, 800 songs with a limit of 500 gives 1 to 500.
                    playRangeStart.value = "1"
                    playRangeEnd.value = maxPlaylistSize.toString()
                    showPlayAllWarning.value = true
                } else {
                    // At or below the limit, the whole sorted list plays without any prompt.
                    playerViewModel.playSongs(songs)
                }
            }
        },
        leadingIcon = { Icon(Icons.Default.PlayArrow, contentDescription = null) }
    )
    // 批量下载：歌单非空时打开下载弹窗
    DropdownMenuItem(
        text = { Text("批量下载 (${currentAudioQuality.value.label})") },
        onClick = {
            showMenu.value = false
            if (playlist.songs.isNotEmpty()) {
                showBatchDownloadDialog.value = true
            }
        },
        leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) }
    )
    HorizontalDivider()
    // Edit and update are offered for every playlist, including system playlists.
    DropdownMenuItem(
        text = { Text("编辑信息") },
        onClick = { showMenu.value = false; showEditDialog.value = true },
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }
    )
    DropdownMenuItem(
        text = { Text("更新歌单") },
        onClick = { showMenu.value = false; showUpdateDialog.value = true },
        leadingIcon = { Icon(Icons.Default.Sync, contentDescription = null) }
    )
    if (!playlist.playlist.isSystemPlaylist) {
        DropdownMenuItem(
            text = { Text("删除歌单") },
            onClick = { showMenu.value = false; showDeleteDialog.value = true },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
        )
    }
}

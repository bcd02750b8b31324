/*
 * Uploads a backup of the view model's playlists together with the player's current queue and
 * index, reporting progress and outcome through toasts. Data flows from playlist and player state
 * through BackupConverter and CloudBackupEncoder to the repository, and currentToken must already
 * hold a value.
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
import kotlinx.coroutines.CoroutineScope

class BackupUploader(
    private val context: Context,
    private val playlistViewModel: PlaylistViewModel,
    private val userRepository: UserRepository,
    private val currentToken: MutableState<String?>
) {
    /**
     * Declared as an extension on the caller's scope, so it needs a CoroutineScope receiver to be
     * called, and every outcome ends in a toast instead of a thrown error.
     */
    suspend operator fun CoroutineScope.invoke() {
        try {
            Toast.makeText(context, "正在备份...", Toast.LENGTH_SHORT).show()
            val playlistsData = playlistViewModel.playlists.value
            // The player queue and index are read at this moment, and playlistId is always sent as
            // null.
            val cloudBackup = BackupConverter.toCloudBackup(
                playlistsWithSongs = playlistsData,
                currentPlaylist = MusicPlayer.playlist.value,
                playlistId = null,
                currentIndex = MusicPlayer.currentIndex.value,
            )
            val backupJson = CloudBackupEncoder.encode(cloudBackup)
            // A null token throws here, so no upload is attempted and the catch below shows its
            // toast.
            val token = currentToken.value!!
            // Errors returned inside the Result show the long failure toast, while exceptions
            // thrown earlier reach the catch.
            userRepository.uploadBackup(token, backupJson).onSuccess {
                Toast.makeText(context, "备份成功！", Toast.LENGTH_SHORT).show()
            }.onFailure { error ->
                Toast.makeText(context, "备份失败: ${error.message}", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "备份异常: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}

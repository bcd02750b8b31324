/*
 * Starts playback of a filtered song list at a chosen index. When the list is over the size limit,
 * it instead stores a deferred window-playback action and raises a warning flag so the UI can
 * confirm first. The top-level helpers wrap this and plain single-song playback.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.MutableState

import com.lanlavia.android.data.model.Song
import com.lanlavia.android.viewmodel.PlayerViewModel

internal class PlaySongOrWarnAction(
    private val filteredSongs: List<Song>,
    private val maxPlaylistSize: Int,
    private val playerViewModel: PlayerViewModel,
    private val globalIndex: Int,
    private val pendingPlayAction: MutableState<(() -> Unit)?>,
    private val showPlaySingleWarning: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A list of exactly maxPlaylistSize songs still plays in full; only larger lists lead to
        // the warning.
        if (filteredSongs.size <= maxPlaylistSize) {
            playerViewModel.playSongs(filteredSongs, globalIndex)
            return
        }
        // The pending action is stored before the flag is raised, so the warning can run it once
        // it is confirmed.
        pendingPlayAction.value = PlayWindowAction(globalIndex, filteredSongs, playerViewModel)
        showPlaySingleWarning.value = true
    }
}

// 点击歌曲：从该歌曲开始播放筛选后的列表，超出上限时先弹出提示
internal fun playSongAction(
    songs: List<Song>,
    startIndex: Int,
    playerViewModel: PlayerViewModel,
    maxPlaylistSize: Int,
    pendingPlayAction: MutableState<(() -> Unit)?>,
    showPlaySingleWarning: MutableState<Boolean>
) = PlaySongOrWarnAction(songs, maxPlaylistSize, playerViewModel, startIndex, pendingPlayAction, showPlaySingleWarning)()

// 仅播放此首
internal fun playSingleSongAction(playerViewModel: PlayerViewModel, song: Song) = playerViewModel.playSong(song)

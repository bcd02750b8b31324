package com.lanlavia.android.screens

import androidx.compose.runtime.MutableState

import com.lanlavia.android.data.model.Song
import com.lanlavia.android.viewmodel.PlayerViewModel

private class PlaySongOrWarnAction(
    private val filteredSongs: List<Song>,
    private val maxPlaylistSize: Int,
    private val playerViewModel: PlayerViewModel,
    private val globalIndex: Int,
    private val pendingPlayAction: MutableState<() -> Unit>,
    private val showPlaySingleWarning: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // At or under the cap, the whole filtered list plays from the tapped index. Above it, a
        // windowed play is stored and the warning is shown instead.
        if (filteredSongs.size <= maxPlaylistSize) {
            playerViewModel.playSongs(filteredSongs, globalIndex)
            return
        }
        pendingPlayAction.value = PlayWindowAction(globalIndex, filteredSongs, playerViewModel)
        showPlaySingleWarning.value = true
    }
}

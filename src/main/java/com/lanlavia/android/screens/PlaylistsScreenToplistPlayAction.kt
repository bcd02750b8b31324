/*
 * Plays the loaded songs starting at index through playerViewModel, then closes the dialog.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.MutableState
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.viewmodel.PlayerViewModel

internal class PlaylistsScreenToplistPlayAction(
    private val playerViewModel: PlayerViewModel,
    private val index: Int,
    private val songs: MutableState<List<Song>>,
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {

        // songs.value is read when the action runs, not when it is built, so the latest list is
        // played.
        playerViewModel.playSongs(songs.value, index)
        showDialog.value = false

    }
}

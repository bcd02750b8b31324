/*
 * Seeks the player to the song at the stored index when invoked as a callback.
 */
package com.lanlavia.android.screens

import com.lanlavia.android.viewmodel.PlayerViewModel

internal class SeekToSongAction(
    private val playerViewModel: PlayerViewModel,
    private val originalIndex: Int
) : () -> Unit {
    override fun invoke() {
        playerViewModel.seekToSong(originalIndex)
    }
}

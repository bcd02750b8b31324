/*
 * Removes the song at the stored index from the playlist when invoked as a no-argument callback.
 */
package com.lanlavia.android.screens

import com.lanlavia.android.viewmodel.PlayerViewModel

internal class RemoveFromPlaylistAction(
    private val playerViewModel: PlayerViewModel,
    private val originalIndex: Int
) : () -> Unit {
    override fun invoke() {
        playerViewModel.removeFromPlaylist(originalIndex)
    }
}

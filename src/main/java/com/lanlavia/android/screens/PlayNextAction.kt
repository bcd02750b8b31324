/*
 * A callable object that, when invoked, asks the player view model to queue the given song next.
 */
package com.lanlavia.android.screens

import com.lanlavia.android.data.model.Song
import com.lanlavia.android.viewmodel.PlayerViewModel

internal class PlayNextAction(private val playerViewModel: PlayerViewModel, private val song: Song) : () -> Unit {
    override fun invoke() {
        playerViewModel.playNext(song)
    }
}

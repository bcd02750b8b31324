/*
 * Plays a slice of the list around the chosen song and shifts the start index so it still points
 * at that song.
 */
package com.lanlavia.android.screens

import com.lanlavia.android.data.model.Song
import com.lanlavia.android.viewmodel.PlayerViewModel

internal class PlayWindowAction(
    private val globalIndex: Int,
    private val filteredSongs: List<Song>,
    private val playerViewModel: PlayerViewModel
) : () -> Unit {
    override fun invoke() {
        // 只播放所选歌曲前后各 250 首
        val windowStart = (globalIndex - 250).coerceAtLeast(0)
        // The subList end is exclusive, so index 600 of 1000 plays items 350 to 849, starting at
        // position 250.
        val windowEnd = (globalIndex + 250).coerceAtMost(filteredSongs.size)
        playerViewModel.playSongs(filteredSongs.subList(windowStart, windowEnd), globalIndex - windowStart)
    }
}

package com.lanlavia.android.player

import android.util.Log
import com.lanlavia.android.data.model.Song

/**
 * 通过 MusicPlayer 的 playbackStatePreferences 保存当前播放状态（播放列表、索引、进度）。
 */
internal suspend fun persistPlaybackState(
    currentPlaylist: List<Song>,
    currentIdx: Int,
    currentPos: Long
) {
    // Failures are logged and swallowed, and null preferences skip the save, so saving never
    // interrupts playback.
    try {
        MusicPlayer.playbackStatePreferences?.savePlaybackState(
            currentPlaylist,
            currentIdx,
            currentPos
        )
    } catch (e: Exception) {
        Log.e("MusicPlayer", "保存播放状态失败", e)
    }
}

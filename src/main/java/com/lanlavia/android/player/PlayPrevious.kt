package com.lanlavia.android.player

import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * 切换到上一首（带可选淡出/淡入）。
 */
internal suspend fun playPrevious(
    wasPlaying: Boolean,
    player: ExoPlayer
) {
    val shouldFadeOut = MusicPlayer.fadeEnabled && wasPlaying
    // Restore the playlist first so the emptiness check below sees the restored list.
    MusicPlayer.checkAndRestorePlaylist()
    
    // 播放器处于 IDLE 状态但播放列表不为空时，重新 prepare
    if (player.playbackState == Player.STATE_IDLE && MusicPlayer._playlist.value.isNotEmpty()) {
        Log.d("MusicPlayer", "播放器处于 IDLE 状态，重新准备后切换上一首")
        player.prepare()
    }
    
    if (player.hasPreviousMediaItem()) {
        if (shouldFadeOut) {
            MusicPlayer.fadeOut(500L)
        }
        player.seekToPrevious()
        // seekToPrevious may only restart the current item, so the index is read back from the
        // player.
        MusicPlayer._currentIndex.value = player.currentMediaItemIndex
        MusicPlayer.updateCurrentSong()

        if (MusicPlayer.fadeEnabled && wasPlaying) {
            delay(150)
            MusicPlayer.fadeIn(500L)
        } else {
            // With fade off, volume is forced to full.
            if (!MusicPlayer.fadeEnabled) {
                player.volume = 1.0f
            }
        }
    }
}

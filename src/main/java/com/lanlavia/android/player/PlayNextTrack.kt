package com.lanlavia.android.player

import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun MusicPlayer.playNextTrack(wasPlaying: Boolean, exoPlayer: ExoPlayer) {
    checkAndRestorePlaylist()
    if (exoPlayer.playbackState == Player.STATE_IDLE && _playlist.value.isNotEmpty()) {
        Log.d("MusicPlayer", "播放器处于 IDLE 状态，重新准备后切换下一首")
        exoPlayer.prepare()
    }
    if (!exoPlayer.hasNextMediaItem()) return
    if (fadeEnabled && wasPlaying) {
        fadeOut(500)
    }
    exoPlayer.seekToNext()
    _currentIndex.value = exoPlayer.currentMediaItemIndex
    updateCurrentSong()
    if (fadeEnabled && wasPlaying) {
        delay(150)
        fadeIn(500)
    } else if (!fadeEnabled) {
        exoPlayer.volume = 1f
    }
}

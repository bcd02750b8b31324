package com.lanlavia.android.player

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun MusicPlayer.pausePlayback(exoPlayer: ExoPlayer) {
    fadeOut(600)
    exoPlayer.pause()
}

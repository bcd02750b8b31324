package com.lanlavia.android.player

internal suspend fun MusicPlayer.fadeInForPlay() {
    fadeIn(600)
}

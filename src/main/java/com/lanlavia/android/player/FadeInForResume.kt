package com.lanlavia.android.player

internal suspend fun MusicPlayer.fadeInForResume() {
    fadeIn(600)
}

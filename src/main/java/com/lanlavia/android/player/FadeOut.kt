package com.lanlavia.android.player

import kotlinx.coroutines.delay

internal suspend fun MusicPlayer.fadeOut(durationMs: Long) {
    val player = exoPlayer ?: return
    val steps = 30
    val stepDelay = durationMs / steps
    val currentVolume = player.volume
    repeat(steps) { step ->
        player.volume = (currentVolume * (1f - step.toFloat() / steps)).coerceIn(0f, 1f)
        delay(stepDelay)
    }
    player.volume = 0f
}

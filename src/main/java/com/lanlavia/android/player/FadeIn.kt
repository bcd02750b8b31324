package com.lanlavia.android.player

import kotlinx.coroutines.delay

internal suspend fun MusicPlayer.fadeIn(durationMs: Long) {
    val player = exoPlayer ?: return
    player.volume = 0f
    val steps = 30
    val stepDelay = durationMs / steps
    repeat(steps + 1) { step ->
        player.volume = (step.toFloat() / steps).coerceIn(0f, 1f)
        delay(stepDelay)
    }
    player.volume = 1f
}

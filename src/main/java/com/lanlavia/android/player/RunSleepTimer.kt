package com.lanlavia.android.player

import android.util.Log
import kotlinx.coroutines.delay

/**
 * 定时关闭：在剩余时间每秒刷新，到时后暂停并清零。
 */
internal suspend fun runSleepTimer(totalMillis: Long) {
    // A wall-clock deadline keeps late delay() wakeups from stretching the countdown.
    val endTime = System.currentTimeMillis() + totalMillis

    while (System.currentTimeMillis() < endTime) {
        val remaining = endTime - System.currentTimeMillis()
        MusicPlayer._sleepTimerRemaining.value = remaining
        delay(minOf(1000, remaining))
    }

    // A 2500 ms timer publishes about 2500, 1500 and 500, then pauses at 2500 ms.
    MusicPlayer._sleepTimerRemaining.value = 0L
    MusicPlayer.exoPlayer?.pause()
    Log.d("MusicPlayer", "定时关闭时间到，已暂停播放")
}

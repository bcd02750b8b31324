package com.lanlavia.android.player

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * 跳转到指定索引的歌曲并播放，带可选淡出/淡入。
 * 仅在 [wasPlaying] 时淡出；开启淡入淡出时总会淡入。
 */
internal suspend fun seekToSongWithFade(
    wasPlaying: Boolean,
    player: ExoPlayer,
    index: Int
) {
    if (MusicPlayer.fadeEnabled && wasPlaying) {
        MusicPlayer.fadeOut(500L)
    }

    player.seekTo(index, 0L)
    MusicPlayer._currentIndex.value = index
    MusicPlayer.updateCurrentSong()
    player.play()

    // With fade off, volume is forced to full and no fade-in runs.
    if (!MusicPlayer.fadeEnabled) {
        player.volume = 1.0f
        return
    }

    // Fade-in starts 150 ms after play() and lasts 600 ms.
    delay(150)
    MusicPlayer.fadeIn(600L)
}

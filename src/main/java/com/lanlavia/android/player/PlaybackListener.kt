package com.lanlavia.android.player

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.lanlavia.android.data.model.PlayMode

class PlaybackListener(
    private val player: ExoPlayer,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        MusicPlayer._isPlaying.value = isPlaying
        Log.d("MusicPlayer", "播放状态变化: $isPlaying")
        if (!isPlaying) {
            MusicPlayer.savePlaybackState()
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        MusicPlayer.updateCurrentSong()
        Log.d("MusicPlayer", "切换歌曲: ${mediaItem?.mediaId}")
        MusicPlayer.savePlaybackState()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val stateStr = when (playbackState) {
            Player.STATE_IDLE -> "闲置"
            Player.STATE_BUFFERING -> "缓冲中"
            Player.STATE_READY -> "准备就绪"
            Player.STATE_ENDED -> "播放结束"
            else -> "未知"
        }
        Log.d("MusicPlayer", "播放状态: $stateStr")
        if (playbackState == Player.STATE_READY) {
            MusicPlayer._duration.value = player.duration
        }
        // REPEAT_ONE is left out because the player loops that item by itself; an empty player
        // ended only because playSongs cleared its items.
        if (playbackState == Player.STATE_ENDED && MusicPlayer.playMode.value != PlayMode.REPEAT_ONE && player.mediaItemCount > 0) {
            MusicPlayer.next()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("MusicPlayer", "播放错误: ${error.message}", error)
    }
}

/*
 * Exposes the MusicPlayer singleton's playback state to the UI as StateFlows and forwards user
 * actions to it. On creation it initializes the player, restores saved playback state, and keeps
 * play mode, fade and audio focus in step with stored preferences by collecting their flows into
 * the player. A loop polls the player every 500 ms and writes position and duration into the
 * player's shared flows, which feed currentPosition and duration. Play mode changes go to the
 * player first and are then persisted.
 */
package com.lanlavia.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavia.android.data.model.PlayMode
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioFocusPreferences
import com.lanlavia.android.data.preferences.FadePreferences
import com.lanlavia.android.data.preferences.PlayModePreferences
import com.lanlavia.android.player.MusicPlayer
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val playModePreferences = PlayModePreferences(application)
    private val fadePreferences = FadePreferences(application)
    private val audioFocusPreferences = AudioFocusPreferences(application)

    // 播放器状态
    val playlist: StateFlow<List<Song>> = MusicPlayer.playlist.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Like playlist, each flow stops collecting from MusicPlayer 5 seconds after its last
     * subscriber leaves. Until the first emission, it reports the given initial value.
     */
    val currentSong: StateFlow<Song?> = MusicPlayer.currentSong.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val currentIndex: StateFlow<Int> = MusicPlayer.currentIndex.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val isPlaying: StateFlow<Boolean> = MusicPlayer.isPlaying.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val currentPosition: StateFlow<Long> = MusicPlayer.currentPosition.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    val duration: StateFlow<Long> = MusicPlayer.duration.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    val playMode: StateFlow<PlayMode> = MusicPlayer.playMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PlayMode.REPEAT_ALL)
    val sleepTimerRemaining: StateFlow<Long> = MusicPlayer.sleepTimerRemaining.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    init {
        // 初始化播放器
        MusicPlayer.initialize(application)

        // 恢复上次播放状态
        viewModelScope.launch {
            // Launched in a coroutine so init does not wait for the restore. It runs alongside the
            // preference collectors below.
            MusicPlayer.restorePlaybackState()
        }
        // 加载播放模式偏好设置
        viewModelScope.launch {
            // This collection lasts for the ViewModel's lifetime. Every later saved mode is
            // reapplied, including the one togglePlayMode writes.
            playModePreferences.playMode.collect { savedMode ->
                MusicPlayer.setPlayMode(savedMode)
            }
        }
        // 淡入淡出与音频焦点设置：启动时应用，用户切换后再次应用
        viewModelScope.launch {
            fadePreferences.fadeEnabled.collect { MusicPlayer.setFadeEnabled(it) }
        }
        viewModelScope.launch {
            audioFocusPreferences.audioFocusEnabled.collect { MusicPlayer.setAudioFocusEnabled(it) }
        }
        startPositionUpdate()
    }

    fun playSong(song: Song) = MusicPlayer.playSong(song)
    fun playSongs(songs: List<Song>, startIndex: Int = 0) = MusicPlayer.playSongs(songs, startIndex)
    fun addToPlaylist(song: Song) = MusicPlayer.addToPlaylist(song)
    fun playNext(song: Song) = MusicPlayer.playNext(song)
    fun playPause() = MusicPlayer.playPause()
    fun next() = MusicPlayer.next()
    fun previous() = MusicPlayer.previous()
    fun seekTo(position: Long) = MusicPlayer.seekTo(position)
    fun seekToSong(index: Int) = MusicPlayer.seekToSong(index)
    fun removeFromPlaylist(index: Int) = MusicPlayer.removeFromPlaylist(index)
    fun clearPlaylist() = MusicPlayer.clearPlaylist()
    /**
     * The player is updated before the preference write, so the UI sees the new mode without
     * waiting for storage.
     */
    fun togglePlayMode() {
        val nextMode = playMode.value.next()
        MusicPlayer.setPlayMode(nextMode)
        viewModelScope.launch {
            playModePreferences.setPlayMode(nextMode)
        }
    }
    fun setSleepTimer(minutes: Int) = MusicPlayer.setSleepTimer(minutes)
    fun cancelSleepTimer() = MusicPlayer.cancelSleepTimer()

    /**
     * Fractional seconds are truncated and minutes are not capped. For example, 125000 ms becomes
     * 125 s, giving "02:05", and 3600000 ms gives "60:00".
     */
    fun formatTimerTime(millis: Long): String {
        val seconds = (millis / 1000).toInt()
        val minutes = seconds / 60
        val secs = seconds % 60
        return "%02d:%02d".format(minutes, secs)
    }


    private fun startPositionUpdate() {
        viewModelScope.launch {
            // This loop runs until viewModelScope is cancelled. The first update happens after 500
            // ms, not immediately.
            while (true) {
                kotlinx.coroutines.delay(500)
                // 更新进度和时长
                MusicPlayer._currentPosition.value = MusicPlayer.getCurrentPosition()
                MusicPlayer._duration.value = MusicPlayer.getDuration()
            }
        }
    }

    /**
     * Computes the same result as formatTimerTime. For example, 59999 ms gives "00:59".
     */
    fun formatTime(millis: Long): String {
        val seconds = (millis / 1000).toInt()
        val minutes = seconds / 60
        val secs = seconds % 60
        return "%02d:%02d".format(minutes, secs)
    }

    override fun onCleared() {
        // Clearing cancels viewModelScope, which stops the polling loop and the preference
        // collectors. Playback continues.
        super.onCleared()
        // 播放器由 MusicPlayer 单例管理，此处不释放
    }
}

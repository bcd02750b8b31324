/*
 * A single process-wide player that wraps one ExoPlayer, streams songs through a disk cache, and
 * publishes the queue and playback status as StateFlows for observers. initialize must run first:
 * it builds the cache, the HTTP-through-cache data source chain and the player, then applies the
 * current play mode, and every player call here is skipped while exoPlayer is null. Queue edits
 * (playSongs, addToPlaylist, playNext, removeFromPlaylist, shuffle and restore) change _playlist
 * and the player's media items together, so the two stay index-for-index in step. Pause, skip and
 * seek-to-song launch coroutines on the main thread for volume fades, and the queue is saved to
 * and restored from PlaybackStatePreferences.
 */
package com.lanlavia.android.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.lanlavia.android.data.model.PlayMode
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.preferences.AudioQualityPreferences
import com.lanlavia.android.data.preferences.PlaybackStatePreferences
import com.lanlavia.android.service.MusicPlaybackService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull

object MusicPlayer {
    
    /**
     * Null until initialize builds it and again after release.
     */
    internal var exoPlayer: ExoPlayer? = null
    /**
     * Application context kept by initialize; startMusicService does nothing until it is set.
     */
    private var context: Context? = null
    /**
     * Set only after startService succeeds, so later playback calls don't start the service again.
     */
    private var serviceStarted = false
    
    internal var playbackStatePreferences: PlaybackStatePreferences? = null
    internal var audioQualityPreferences: AudioQualityPreferences? = null
    
    /**
     * Index i here is meant to match media item i in the player; each queue edit below changes
     * both lists the same way.
     */
    internal val _playlist = MutableStateFlow<List<Song>>(emptyList())
    val playlist: StateFlow<List<Song>> = _playlist.asStateFlow()
    
    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()
    
    /**
     * Index into _playlist; updateCurrentSong overwrites it with the player's
     * currentMediaItemIndex.
     */
    internal val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()
    
    internal val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    
    /**
     * Read by checkAndRestorePlaylist as the position to resume at when the player's items must be
     * rebuilt.
     */
    internal val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    
    internal val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()
    
    /**
     * Starts as REPEAT_ALL and is pushed to the player at the end of initialize.
     */
    private val _playMode = MutableStateFlow(PlayMode.REPEAT_ALL)
    val playMode: StateFlow<PlayMode> = _playMode.asStateFlow()
    
    /**
     * Queue order saved on entering SHUFFLE; an empty list means no saved order, which playNext
     * checks before editing it and restoreOriginalPlaylist sets after restoring.
     */
    private var originalPlaylist: List<Song> = emptyList()
    
    internal val _sleepTimerRemaining = MutableStateFlow(0L)
    val sleepTimerRemaining: StateFlow<Long> = _sleepTimerRemaining.asStateFlow()
    /**
     * Only one sleep timer runs at a time; setSleepTimer cancels this job before starting a new
     * one.
     */
    private var sleepTimerJob: Job? = null
    private val timerScope = CoroutineScope(Dispatchers.Main)
    
    /**
     * Once true, restorePlaybackState returns false at once; every exit path of that method sets
     * it.
     */
    private var hasRestoredState = false
    
    /**
     * Built once and reused if initialize builds a new player; release frees it.
     */
    private var simpleCache: SimpleCache? = null
    
    /**
     * One fade at a time: each fade cancels this job before launching its own, so two loops never
     * write the volume together.
     */
    private var fadeJob: Job? = null
    private val fadeScope = CoroutineScope(Dispatchers.Main)
    internal var fadeEnabled = true
    
    internal var audioFocusEnabled = true

    /**
     * initialize returns early once a player exists, so repeat calls hand back the same instance.
     */
    fun getExoPlayer(context: Context): ExoPlayer? {
        initialize(context)
        return exoPlayer
    }

    fun setFadeEnabled(enabled: Boolean) {
        fadeEnabled = enabled
        Log.d("MusicPlayer", "淡入淡出已${if (enabled) "启用" else "禁用"}")
    }

    fun setAudioFocusEnabled(enabled: Boolean) {
        audioFocusEnabled = enabled
        Log.d("MusicPlayer", "音频焦点已${if (enabled) "启用" else "禁用"}")
        // With no player yet, the flag is only stored and initialize passes it to
        // setAudioAttributes.
        exoPlayer?.let { player ->
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build()
            // The second argument tells ExoPlayer whether to manage audio focus itself, requesting
            // it on play and reacting when another app takes it.
            player.setAudioAttributes(audioAttributes, enabled)
            Log.d("MusicPlayer", "音频焦点设置已更新")
        }
    }

    /**
     * Lowers volume from its current level to zero on an ease-out curve and suspends until the
     * fade ends or is cancelled. With 800 ms and 20 ms steps there are 40 steps; at step 20
     * progress is 0.5, eased is 1 − 0.25 = 0.75, so volume is a quarter of the start. Durations
     * under 20 ms still get one step.
     */
    internal suspend fun fadeOut(durationMs: Long = 800L) {
        if (!fadeEnabled) return
        fadeJob?.cancel()
        fadeJob = fadeScope.launch {
            // Reads the field when the coroutine runs, so a release in between makes the fade do
            // nothing.
            val player = MusicPlayer.exoPlayer ?: return@launch
            val stepMs = 20L
            val steps = (durationMs / stepMs).toInt().coerceAtLeast(1)
            val startVolume = player.volume
            for (i in 1..steps) {
                val progress = i.toFloat() / steps
                val eased = 1f - (1f - progress) * (1f - progress)
                player.setVolume((startVolume * (1f - eased)).coerceAtLeast(0f))
                delay(stepMs)
            }
            player.setVolume(0f)
        }
        // join makes the caller wait for this fade; if a later fade cancels it, join returns
        // early.
        fadeJob?.join()
    }

    /**
     * Raises volume from zero to full on the same ease-out curve. With 800 ms there are 40 steps;
     * at step 10 progress is 0.25 and volume is 1 − 0.5625 = 0.4375. When fades are off, volume is
     * set straight to 1 so an earlier fade-out does not leave playback silent.
     */
    internal suspend fun fadeIn(durationMs: Long = 800L) {
        if (!fadeEnabled) {
            exoPlayer?.setVolume(1f)
            return
        }
        fadeJob?.cancel()
        fadeJob = fadeScope.launch {
            val player = MusicPlayer.exoPlayer ?: return@launch
            val stepMs = 20L
            val steps = (durationMs / stepMs).toInt().coerceAtLeast(1)
            player.setVolume(0f)
            for (i in 1..steps) {
                val progress = i.toFloat() / steps
                val eased = 1f - (1f - progress) * (1f - progress)
                player.setVolume(eased.coerceAtMost(1f))
                delay(stepMs)
            }
            player.setVolume(1f)
        }
        fadeJob?.join()
    }
    
    /**
     * Does nothing before initialize has stored a context. If startService throws, the error is
     * logged, serviceStarted stays false and the next playback call tries again.
     */
    private fun startMusicService() {
        val ctx = context ?: return
        if (serviceStarted) return
        
        val serviceIntent = Intent(ctx, MusicPlaybackService::class.java)
        try {
            ctx.startService(serviceIntent)
            serviceStarted = true
            Log.d("MusicPlayer", "音乐服务已启动")
        } catch (e: Exception) {
            Log.e("MusicPlayer", "启动服务失败", e)
        }
    }

    /**
     * Uses the application context so no Activity is held. The preference objects are created even
     * if the player already exists; everything after the early return runs only when no player
     * exists.
     */
    fun initialize(context: Context) {
        this.context = context.applicationContext
        
        if (playbackStatePreferences == null) {
            playbackStatePreferences = PlaybackStatePreferences(context.applicationContext)
        }
        
        if (audioQualityPreferences == null) {
            audioQualityPreferences = AudioQualityPreferences(context.applicationContext)
        }
        
        if (exoPlayer != null) return
        
        if (simpleCache == null) {
            // 500 × 1024 × 1024 = 524,288,000 bytes; the evictor drops the least recently used
            // cached data once the total goes over this.
            val cacheSize = 500 * 1024 * 1024L
            val cacheDir = File(context.cacheDir, "exoplayer_cache")
            val cacheEvictor = LeastRecentlyUsedCacheEvictor(cacheSize)
            val databaseProvider = StandaloneDatabaseProvider(context)
            // A SimpleCache directory may be opened by only one instance at a time, which is why
            // the cache is kept in a field and reused rather than built per player.
            simpleCache = SimpleCache(cacheDir, cacheEvictor, databaseProvider)
            Log.d("MusicPlayer", "ExoPlayer 缓存已初始化: ${cacheDir.absolutePath}")
        }
        
        // Cross-protocol redirects let a redirect between http and https be followed; connect and
        // read each time out after 30 seconds.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(30_000)
            .setUserAgent("LanlaViaNext/1.0")
        
        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache read or write error fall back to reading
        // straight from the network.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(simpleCache!!)
            .setUpstreamDataSourceFactory(httpDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(cacheDataSourceFactory)
        
        // WAKE_MODE_NETWORK holds CPU and Wi-Fi locks while playing; handling audio becoming noisy
        // pauses when headphones are unplugged.
        exoPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply {
                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build()
                setAudioAttributes(audioAttributes, audioFocusEnabled)
                addListener(PlaybackListener(this))
            }
        // Calls to setPlayMode made before the player existed returned early in applyPlayMode, so
        // the stored mode is applied here.
        applyPlayMode(_playMode.value)
    }

    /**
     * Builds the stream URL from ApiConfig.musicBaseUrl with a query of the song's platform, id,
     * type=url and the chosen quality's value as br; the song's own url field is not used. The
     * media id is the song id.
     */
    private fun createMediaItem(song: Song): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(song.name)
            .setArtist(song.artist)
            .setAlbumTitle(song.album)
            .setArtworkUri(Uri.parse(song.pic))
            .build()

        // runBlocking holds the calling thread until resolveAudioQuality returns, once for every
        // item built.
        val audioQuality: AudioQuality = runBlocking { resolveAudioQuality() }
        val apiUrl = "${com.lanlavia.android.data.api.ApiConfig.musicBaseUrl}api/?source=${song.platform}&id=${song.id}&type=url&br=${audioQuality.value}"
        Log.d("MusicPlayer", "播放 URL: $apiUrl (${song.name} - ${song.artist}, 音质: ${audioQuality.label})")

        return MediaItem.Builder()
            .setUri(apiUrl)
            .setMediaId(song.id)
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * Replaces the whole queue. The flows change even when exoPlayer is null, but then nothing is
     * added or played.
     */
    fun playSongs(songs: List<Song>, startIndex: Int = 0) {
        startMusicService()
        
        _playlist.value = songs
        _currentIndex.value = startIndex
        
        Log.d("MusicPlayer", "准备播放 ${songs.size} 首歌曲，从第 $startIndex 首开始")
        
        exoPlayer?.apply {
            clearMediaItems()
            
            songs.forEachIndexed { index, song ->
                Log.d("MusicPlayer", "添加歌曲 $index: ${song.name} - URL: ${song.url}")
                val mediaItem = createMediaItem(song)
                addMediaItem(mediaItem)
            }
            
            seekTo(startIndex, 0)
            prepare()
            play()
            
            // After seekTo the player's current index is startIndex, so this sets _currentSong to
            // that song.
            updateCurrentSong()
            
            Log.d("MusicPlayer", "开始播放")
        }
    }

    fun playSong(song: Song) {
        Log.d("MusicPlayer", "播放单曲: ${song.name}")
        playSongs(listOf(song), 0)
    }

    /**
     * Songs are matched by id and a duplicate is silently ignored; a new song goes to the end of
     * both lists so indices stay matched. The saved shuffle order is not changed, so on restore
     * such songs follow the saved ones.
     */
    fun addToPlaylist(song: Song) {
        val currentPlaylist = _playlist.value.toMutableList()
        val songIndex = currentPlaylist.indexOfFirst { it.id == song.id }
        
        if (songIndex == -1) {
            currentPlaylist.add(song)
            _playlist.value = currentPlaylist
            exoPlayer?.addMediaItem(createMediaItem(song))
        }
    }

    /**
     * Moves or inserts a song right after the current one. Example: [A,B,C,D] with index 1 and
     * song D: target 2, D is removed to give [A,B,C], then inserted at 2 giving [A,B,D,C]. With
     * index 2 and song A: target 3, A removed gives [B,C,D], target drops to 2, index drops to 1,
     * result [B,C,A,D].
     */
    fun playNext(song: Song) {
        try {
            val current = _playlist.value
            val curIdx = _currentIndex.value
            val newList = current.toMutableList()

            // Capping at size lets the target equal the list size, which appends when the current
            // song is last; an empty list gives target 0.
            var targetIdx = (curIdx + 1).coerceAtMost(current.size)
            val existingIdx = current.indexOfFirst { it.id == song.id }
            
            if (existingIdx != -1) {
                // Already next or currently playing, so nothing changes.
                if (existingIdx == targetIdx || existingIdx == curIdx) {
                    return
                }
                newList.removeAt(existingIdx)
                // Removing an entry before the slot shifts the slot down by one.
                if (existingIdx < targetIdx) targetIdx -= 1
                exoPlayer?.removeMediaItem(existingIdx)
                if (existingIdx < curIdx) {
                    _currentIndex.value = curIdx - 1
                }
            }

            newList.add(targetIdx, song)
            _playlist.value = newList
            // In shuffle the saved order gets the song after the current one too, so it still
            // comes next once that order is restored.
            if (originalPlaylist.isNotEmpty()) originalPlaylist = originalPlaylist.filter { it.id != song.id }
                .let { it.toMutableList().apply { add(it.indexOf(_currentSong.value) + 1, song) } }
            // Inserted after the player item was removed, so the player's indices match newList.
            exoPlayer?.addMediaItem(targetIdx, createMediaItem(song))
        } catch (e: Exception) {
            Log.e("MusicPlayer", "playNext 发生错误", e)
        }
    }
    
    /**
     * Rebuilds the player's items from _playlist when the player has none but the flow still holds
     * songs. The index is clamped, so index 5 with 3 songs gives 2. It prepares but does not start
     * playback.
     */
    internal fun checkAndRestorePlaylist() {
        val player = exoPlayer ?: return
        val mediaItemCount = player.mediaItemCount
        
        if (mediaItemCount == 0) {
            val currentPlaylist = _playlist.value
            if (currentPlaylist.isNotEmpty()) {
                Log.w("MusicPlayer", "检测到播放器 MediaItems 为空，正在恢复播放列表...")
                
                val currentIdx = _currentIndex.value.coerceIn(0, currentPlaylist.size - 1)
                val currentPos = _currentPosition.value
                
                currentPlaylist.forEach { song ->
                    player.addMediaItem(createMediaItem(song))
                }
                
                player.seekTo(currentIdx, currentPos)
                player.prepare()
                
                Log.d("MusicPlayer", "播放列表已恢复，歌曲数：${currentPlaylist.size}，位置：$currentIdx")
            }
        }
    }

    /**
     * When playing, the pause runs in a coroutine and volume is reset to 1 afterwards so the next
     * play is not left at a faded-out level.
     */
    fun playPause() {
        val player = exoPlayer ?: return
        if (player.isPlaying) {
            fadeScope.launch {
                pausePlayback(player)
                player.setVolume(1f)
            }
            return
        }
        // Runs before playbackState is read, because restoring items calls prepare and so changes
        // the state.
        checkAndRestorePlaylist()
        val playbackState = player.playbackState
        // In IDLE or ENDED the code prepares again before play; playback needs a non-empty queue
        // and an in-range index.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            Log.d("MusicPlayer", "播放器处于 ${if (playbackState == Player.STATE_IDLE) "IDLE" else "ENDED"} 状态，重新准备")
            if (_playlist.value.isNotEmpty() && _currentIndex.value < _playlist.value.size) {
                player.prepare()
                player.play()
                fadeScope.launch { fadeInForPlay() }
                return
            }
            Log.w("MusicPlayer", "没有可播放的歌曲")
            return
        }
        player.play()
        fadeScope.launch {
            fadeInForResume()
        }
    }

    fun next() {
        val player = exoPlayer ?: return
        // Captured now, before the launched coroutine runs, so the helper sees the state at the
        // moment of the call.
        val wasPlaying = player.isPlaying
        fadeScope.launch {
            playNextTrack(wasPlaying, player)
        }
    }

    fun previous() {
        val player = exoPlayer ?: return
        val wasPlaying = player.isPlaying
        fadeScope.launch {
            playPrevious(wasPlaying, player)
        }
    }

    /**
     * Seeks inside the current item only, with no fade.
     */
    fun seekTo(position: Long) {
        exoPlayer?.seekTo(position)
    }

    fun seekToSong(index: Int) {
        val player = exoPlayer ?: return
        // Out-of-range indices are ignored.
        if (index in 0 until _playlist.value.size) {
            val wasPlaying = player.isPlaying
            fadeScope.launch {
                seekToSongWithFade(wasPlaying, player, index)
            }
        }
    }

    fun removeFromPlaylist(index: Int) {
        if (index in 0 until _playlist.value.size) {
            val newPlaylist = _playlist.value.toMutableList()
            newPlaylist.removeAt(index)
            _playlist.value = newPlaylist
            // The player item at the same index is removed so both lists keep matching.
            exoPlayer?.removeMediaItem(index)

            // Re-reads the index from the player, because removing the current item moves playback
            // to another one. Removing an earlier song moves the current one down by one.
            if (index < _currentIndex.value) {
                _currentIndex.value = _currentIndex.value - 1
            } else if (index == _currentIndex.value && newPlaylist.isNotEmpty()) {
                updateCurrentSong()
            }
        }
    }

    /**
     * Play mode is left unchanged; only the queue, current song and index are reset.
     */
    fun clearPlaylist() {
        exoPlayer?.apply {
            stop()
            clearMediaItems()
        }
        _playlist.value = emptyList()
        _currentSong.value = null
        _currentIndex.value = 0
    }

    fun getCurrentPosition(): Long {
        return exoPlayer?.currentPosition ?: 0L
    }

    fun getDuration(): Long {
        // ExoPlayer reports an unknown duration as C.TIME_UNSET, a negative value, which becomes 0
        // here.
        return exoPlayer?.duration?.takeIf { it > 0 } ?: 0L
    }

    /**
     * With no player the index becomes 0; an index past the playlist end leaves _currentSong null.
     */
    internal fun updateCurrentSong() {
        val idx = exoPlayer?.currentMediaItemIndex ?: 0
        _currentIndex.value = idx
        _currentSong.value = _playlist.value.getOrNull(idx)
    }
    
    /**
     * The queue is reordered only when entering or leaving SHUFFLE, so choosing SHUFFLE again does
     * not reshuffle, and moves between other modes only change repeat settings.
     */
    fun setPlayMode(mode: PlayMode) {
        val oldMode = _playMode.value
        _playMode.value = mode
        
        if (oldMode == PlayMode.SHUFFLE && mode != PlayMode.SHUFFLE) {
            restoreOriginalPlaylist()
        } else if (oldMode != PlayMode.SHUFFLE && mode == PlayMode.SHUFFLE) {
            shufflePlaylist()
        }
        
        applyPlayMode(mode)
        
        Log.d("MusicPlayer", "播放模式切换为: ${mode.displayName}")
    }
    
    private fun applyPlayMode(mode: PlayMode) {
        val player = exoPlayer ?: return
        
        when (mode) {
            PlayMode.SEQUENTIAL -> {
                // SEQUENTIAL stops after the last item; REPEAT_ALL wraps back to the first.
                player.repeatMode = Player.REPEAT_MODE_OFF
                player.shuffleModeEnabled = false
            }
            PlayMode.REPEAT_ALL -> {
                player.repeatMode = Player.REPEAT_MODE_ALL
                player.shuffleModeEnabled = false
            }
            PlayMode.SHUFFLE -> {
                // The playlist itself is reordered, so the player's own shuffle stays off
                player.repeatMode = Player.REPEAT_MODE_ALL
                player.shuffleModeEnabled = false
            }
            PlayMode.REPEAT_ONE -> {
                player.repeatMode = Player.REPEAT_MODE_ONE
                player.shuffleModeEnabled = false
            }
        }
    }
    
    /**
     * Saves the current order, then puts the playing song first and shuffles the rest. Example:
     * [A,B,C,D] playing C gives C followed by A, B and D in random order, with index 0. An empty
     * queue returns before anything is saved.
     */
    private fun shufflePlaylist() {
        val playingSong = _currentSong.value
        val currentList = _playlist.value
        
        if (currentList.isEmpty()) return
        
        originalPlaylist = currentList.toList()
        
        val shuffledList = currentList.toMutableList()
        if (playingSong != null) {
            // remove takes out the first element equal to the playing song.
            shuffledList.remove(playingSong)
            shuffledList.shuffle()
            shuffledList.add(0, playingSong)
        } else {
            shuffledList.shuffle()
        }
        
        _playlist.value = shuffledList
        
        val player = exoPlayer
        if (player != null) {
            val wasPlaying = player.isPlaying
            val currentPosition = player.currentPosition
            
            val mediaItems = shuffledList.map { createMediaItem(it) }
            // The playing song is at index 0, so starting there at the current position continues
            // the same song after all items are rebuilt.
            player.setMediaItems(mediaItems, 0, currentPosition)
            player.prepare()
            
            if (wasPlaying) {
                player.play()
            }
            
            // Updated only when a player exists.
            _currentIndex.value = 0
        }
    }
    
    /**
     * Finds the current song by id in the saved order so playback continues on it. It falls back
     * to index 0 if the song is not found. Songs removed while shuffled stay out, and songs added
     * meanwhile follow the saved ones.
     */
    private fun restoreOriginalPlaylist() {
        if (originalPlaylist.isEmpty()) return
        
        val playingSong = _currentSong.value
        val queued = _playlist.value
        // Example: saved [A,B,C,D] and queue [C,E,A,D], where B was removed and E added, gives
        // [A,C,D] + [E] = [A,C,D,E]. Membership uses equality, while the index lookup below
        // matches by id.
        val restored = originalPlaylist.filter { it in queued } + queued.filter { it !in originalPlaylist }
        
        _playlist.value = restored
        
        val newIndex = restored.indexOfFirst { it.id == playingSong?.id }
        val targetIndex = if (newIndex >= 0) newIndex else 0
        
        val player = exoPlayer
        if (player != null) {
            val wasPlaying = player.isPlaying
            val currentPosition = player.currentPosition
            
            val mediaItems = restored.map { createMediaItem(it) }
            player.setMediaItems(mediaItems, targetIndex, currentPosition)
            player.prepare()
            
            if (wasPlaying) {
                player.play()
            }
            
            _currentIndex.value = targetIndex
        }
        
        originalPlaylist = emptyList()
    }
    
    /**
     * Any running timer is cancelled first; zero or negative minutes just leave it cancelled. 30
     * minutes gives 30 × 60 × 1000 = 1,800,000 ms.
     */
    fun setSleepTimer(minutes: Int) {
        cancelSleepTimer()
        
        if (minutes <= 0) return
        
        val durationMs = minutes * 60 * 1000L
        _sleepTimerRemaining.value = durationMs
        
        sleepTimerJob = timerScope.launch {
            runSleepTimer(durationMs)
        }
        
        Log.d("MusicPlayer", "定时关闭已设置: $minutes 分钟")
    }
    
    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        _sleepTimerRemaining.value = 0L
        Log.d("MusicPlayer", "定时关闭已取消")
    }
    
    /**
     * Playlist, index and position are read on the calling thread before the IO coroutine starts,
     * so the saved values are a snapshot. An empty queue is not saved, which leaves the earlier
     * save in place.
     */
    fun savePlaybackState() {
        val playlist = _playlist.value
        val currentIndex = _currentIndex.value
        val currentPosition = getCurrentPosition()

        if (playlist.isNotEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                Log.d("MusicPlayer", "保存播放状态: ${playlist.size} 首歌曲")
                
                persistPlaybackState(playlist, currentIndex, currentPosition)
            }
        }
    }
    
    /**
     * Returns true only when a saved non-empty playlist is loaded into the player. The queue is
     * prepared at the saved song and position but not started.
     */
    suspend fun restorePlaybackState(): Boolean {
        return try {
            if (hasRestoredState) {
                Log.d("MusicPlayer", "已经恢复过播放状态，跳过")
                return false
            }

            val currentPlaylist = _playlist.value
            if (currentPlaylist.isNotEmpty()) {
                Log.d("MusicPlayer", "播放器已有播放列表，跳过恢复")
                hasRestoredState = true
                return false
            }

            // firstOrNull takes the first value each preference flow emits; a save time of 0 is
            // treated as nothing saved.
            val lastSaveTime = playbackStatePreferences?.lastSaveTime?.firstOrNull() ?: 0L
            if (lastSaveTime == 0L) {
                hasRestoredState = true
                return false
            }

            val savedPlaylist = playbackStatePreferences?.savedPlaylist?.firstOrNull()
            val savedCurrentIndex = playbackStatePreferences?.savedCurrentIndex?.firstOrNull() ?: 0
            val savedCurrentPosition = playbackStatePreferences?.savedCurrentPosition?.firstOrNull() ?: 0L

            if (savedPlaylist != null && savedPlaylist.isNotEmpty()) {
                startMusicService()
                _playlist.value = savedPlaylist
                // A stale index is clamped, so 7 with 5 saved songs gives 4.
                val validIndex = savedCurrentIndex.coerceIn(0, savedPlaylist.size - 1)
                _currentIndex.value = validIndex

                exoPlayer?.apply {
                    clearMediaItems()
                    savedPlaylist.forEach { song ->
                        addMediaItem(createMediaItem(song))
                    }
                    seekTo(validIndex, savedCurrentPosition)
                    prepare()
                    // Set inside apply, so with no player the song stays null while the playlist
                    // and index flows are filled.
                    _currentSong.value = savedPlaylist.getOrNull(validIndex)
                }

                hasRestoredState = true
                Log.d("MusicPlayer", "播放状态恢复成功")
                return true
            }

            hasRestoredState = true
            false
        } catch (e: Exception) {
            Log.e("MusicPlayer", "恢复播放状态失败", e)
            hasRestoredState = true
            false
        }
    }
    
    /**
     * Saves first, since savePlaybackState reads the position from the player before it is
     * released. The cache is released after the player, and a later initialize builds both again.
     */
    fun release() {
        savePlaybackState()
        cancelSleepTimer()
        exoPlayer?.release()
        exoPlayer = null
        simpleCache?.release()
        simpleCache = null
    }
}

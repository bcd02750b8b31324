/*
 * Tests MusicPlayer and PlayerViewModel directly, without UI: queue controls, fades, audio focus,
 * play modes, the sleep timer, queue edits, the service notification and restoring state after a
 * simulated restart. Before each test, the preferences are set to REPEAT_ALL with fades off and
 * audio focus on. restart then builds a new view model without restoring saved state. The main
 * looper's clock moves only when advanced, so waitUntil steps it 20 ms at a time. MusicPlayer
 * state outlives each test, which is why restart and tearDown reset it.
 */
package com.lanlavia.android.player

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.model.PlayMode
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioFocusPreferences
import com.lanlavia.android.data.preferences.FadePreferences
import com.lanlavia.android.data.preferences.PlayModePreferences
import com.lanlavia.android.data.preferences.PlaybackStatePreferences
import com.lanlavia.android.service.MusicPlaybackService
import com.lanlavia.android.viewmodel.PlayerViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * 播放器测试：音频来自 stub 服务器（每首约 1.6 秒）。
 * instrumentedPackages 让 RunSleepTimer 读到的墙钟也跟随 Robolectric 的时钟。
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lanlavia.android.player"])
class PlayerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Four NetEase songs with ids 1901 to 1904; each cover URL is built from the base address that
     * TestStub.start() returns, so the notification can load a large icon.
     */
    private val songs = listOf("1901" to "晚风小路", "1902" to "海边的信", "1903" to "星河", "1904" to "纯音乐 雨")
        .map { (id, name) -> Song(id, name, "歌手$id", pic = "${TestStub.start()}api/?source=netease&id=$id&type=pic", platform = "netease") }
    private lateinit var vm: PlayerViewModel
    /**
     * Throws until a view model has created the player.
     */
    private val player get() = MusicPlayer.exoPlayer!!
    private val current get() = MusicPlayer.currentSong.value

    @Before
    fun setUp() {
        runBlocking {
            // The preferences are written before restart, so the new view model reads them at
            // startup.
            PlayModePreferences(app).setPlayMode(PlayMode.REPEAT_ALL)
            FadePreferences(app).setFadeEnabled(false)
            AudioFocusPreferences(app).setAudioFocusEnabled(true)
        }
        restart(restore = false)
    }

    /** 播放器在注册它的那个测试 Application 里释放 */
    @After
    fun tearDown() {
        MusicPlayer.exoPlayer?.release()
        MusicPlayer.exoPlayer = null
    }

    /** 模拟进程重启：丢掉播放器和内存里的队列（不额外保存），再建一个 PlayerViewModel */
    private fun restart(restore: Boolean) {
        // Stops the timer and resets the mode before dropping the player and queue, so nothing
        // from the previous test survives.
        MusicPlayer.cancelSleepTimer()
        MusicPlayer.setPlayMode(PlayMode.REPEAT_ALL)
        MusicPlayer.exoPlayer?.release()
        MusicPlayer.exoPlayer = null
        MusicPlayer.clearPlaylist()
        // Sets two static flags on MusicPlayer through reflection; restore = true clears
        // hasRestoredState, and the restart test then expects the saved queue, index and position
        // back.
        for ((name, value) in listOf("hasRestoredState" to !restore, "serviceStarted" to false)) {
            MusicPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, value)
        }
        vm = PlayerViewModel(app)
        // Returns only once the preferences written in setUp have reached MusicPlayer.
        waitUntil { !MusicPlayer.fadeEnabled && MusicPlayer.playMode.value == PlayMode.REPEAT_ALL }
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** 以 20 ms 一步推进主线程时钟，直到条件成立 */
    private fun waitUntil(condition: () -> Boolean) {
        // Up to 1000 steps of 20 ms, which is 20 s of clock time; the 5 ms real sleep gives work
        // on other threads time to catch up.
        repeat(1000) {
            if (condition()) return
            advance(20)
            Thread.sleep(5)
        }
        throw AssertionError("条件未达成")
    }

    private fun play(index: Int) {
        vm.playSongs(songs, index)
        // Waits for actual playback, then checks that the requested song is the current one.
        waitUntil { MusicPlayer.isPlaying.value }
        assertEquals(songs[index], current)
    }

    @Test
    fun playSongsAndControlsActOnTheQueue() {
        vm.playSongs(songs, 1)
        // playSongs sets the current song at once, before playback has started.
        assertEquals(songs[1], current)
        waitUntil { MusicPlayer.isPlaying.value }
        vm.next()
        waitUntil { current == songs[2] }
        vm.previous()
        waitUntil { current == songs[1] }
        vm.seekToSong(3)
        waitUntil { current == songs[3] }
        assertEquals(3, MusicPlayer.currentIndex.value)
        vm.seekTo(1000)
        // The seek applies immediately; the position may already be up to 100 ms further on.
        assertTrue(player.currentPosition in 1000..1100)
        waitUntil { MusicPlayer.isPlaying.value }
        vm.playPause()
        waitUntil { !player.playWhenReady && !MusicPlayer.isPlaying.value }
        vm.playPause()
        waitUntil { MusicPlayer.isPlaying.value }
        assertEquals(songs[3], current)
    }

    @Test
    fun fadeSettingDecidesWhetherSwitchesFade() {
        play(0)
        // 淡入淡出关闭（启动时读到的设置）：立即切歌
        vm.next()
        // With fades off, a 1 ms advance is enough for the switch, and the volume stays at 1.
        advance(1)
        assertEquals(songs[1], current)
        assertEquals(1f, player.volume)

        // Turning fades on at runtime reaches MusicPlayer.fadeEnabled without a restart.
        runBlocking { FadePreferences(app).setFadeEnabled(true) }
        waitUntil { MusicPlayer.fadeEnabled }
        vm.seekTo(0)
        waitUntil { MusicPlayer.isPlaying.value }
        vm.next()
        // 200 ms into the fade-out, the old song is still current at a lowered volume; the switch
        // comes after the fade, and the new song returns to volume 1.
        advance(200)
        assertEquals(songs[1], current)
        assertTrue(player.volume < 1f)
        waitUntil { current == songs[2] && player.volume == 1f }
        vm.seekTo(0)
        waitUntil { MusicPlayer.isPlaying.value }
        vm.playPause()
        // Pausing also fades: the song is still playing after 200 ms, then stops with the volume
        // restored to 1.
        advance(200)
        assertTrue(MusicPlayer.isPlaying.value && player.volume < 1f)
        waitUntil { !MusicPlayer.isPlaying.value }
        assertEquals(1f, player.volume)

        // 顺序播放时最后一首没有下一首、第一首没有上一首：歌曲不变，音量也不被淡出
        MusicPlayer.setPlayMode(PlayMode.SEQUENTIAL)
        // Last song with next and first song with previous are the edges; after 700 ms the song
        // and a volume of 1 must be unchanged.
        for ((index, skip) in listOf(3 to vm::next, 0 to vm::previous)) {
            play(index)
            skip()
            advance(700)
            assertEquals(listOf(songs[index], 1f), listOf(current, player.volume))
        }
    }

    @Test
    fun audioFocusSettingReachesThePlayer() {
        play(0)
        // Robolectric's shadow records focus requests and abandonments.
        val audioManager = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertTrue(audioManager.lastAudioFocusRequest != null)
        assertNull(audioManager.lastAbandonedAudioFocusRequest)
        runBlocking { AudioFocusPreferences(app).setAudioFocusEnabled(false) }
        // Turning the setting off at runtime makes the player abandon focus.
        waitUntil { audioManager.lastAbandonedAudioFocusRequest != null }
    }

    @Test
    fun playModesGiveTheirOrderAndAreSaved() {
        // Keeps a collector on vm.playMode for the rest of the test.
        vm.viewModelScope.launch { vm.playMode.collect {} }
        play(3)
        // 列表循环：最后一首播完回到第一首
        waitUntil { MusicPlayer.currentIndex.value == 0 }
        vm.next()
        waitUntil { current == songs[1] }

        // From REPEAT_ALL, the toggle gives SHUFFLE; the current song moves to index 0 and the set
        // of songs stays the same.
        vm.togglePlayMode()
        assertEquals(PlayMode.SHUFFLE, MusicPlayer.playMode.value)
        assertEquals(songs[1], current)
        assertEquals(listOf(0, songs[1]), listOf(MusicPlayer.currentIndex.value, MusicPlayer.playlist.value[0]))
        assertEquals(songs.toSet(), MusicPlayer.playlist.value.toSet())
        waitUntil { runBlocking { PlayModePreferences(app).playMode.first() } == PlayMode.SHUFFLE }
        // 随机时的插播、添加和移除在复原后都还在
        val (next, added) = listOf("2801" to "晚风", "2802" to "山谷回声").map { (id, name) -> Song(id, name, "歌手$id", platform = "kuwo") }
        vm.playNext(next)
        vm.addToPlaylist(added)
        // Removes songs[0] by its index in the shuffled order.
        vm.removeFromPlaylist(MusicPlayer.playlist.value.indexOf(songs[0]))

        // 单曲循环：顺序复原，当前歌曲不变，播完重播同一首
        vm.togglePlayMode()
        assertEquals(PlayMode.REPEAT_ONE, MusicPlayer.playMode.value)
        // Leaving SHUFFLE restores the original order with the edits applied: the inserted song
        // follows the current one, songs[0] is gone and the added song comes last.
        assertEquals(listOf(songs[1], next, songs[2], songs[3], added), MusicPlayer.playlist.value)
        assertEquals(listOf(0, songs[1]), listOf(MusicPlayer.currentIndex.value, current))
        waitUntil { player.currentPosition > 1400 }
        // A position past 1400 followed by one back in 1 to 500 shows that the track looped.
        waitUntil { player.currentPosition in 1..500 }
        assertEquals(songs[1], current)

        // 顺序播放：最后一首播完即停
        vm.togglePlayMode()
        assertEquals(PlayMode.SEQUENTIAL, MusicPlayer.playMode.value)
        // Index 4 is the added song, the last one; in SEQUENTIAL it ends and stays current without
        // playing.
        vm.seekToSong(4)
        waitUntil { player.playbackState == Player.STATE_ENDED }
        advance(100)
        assertEquals(added, current)
        assertFalse(MusicPlayer.isPlaying.value)
        waitUntil { runBlocking { PlayModePreferences(app).playMode.first() } == PlayMode.SEQUENTIAL }
    }

    @Test
    fun sleepTimerPausesWhenItRunsOutAndCanBeCancelled() {
        play(0)
        vm.setSleepTimer(1)
        advance(30_000)
        // For a one-minute timer, about 30000 ms remain after 30 s.
        assertTrue(MusicPlayer.sleepTimerRemaining.value in 29_000..31_000)
        vm.cancelSleepTimer()
        assertEquals(0L, MusicPlayer.sleepTimerRemaining.value)
        // 30 s plus 40 s passes the old 60 s deadline, so playing on shows the cancel held.
        advance(40_000)
        assertTrue(player.playWhenReady)

        vm.setSleepTimer(1)
        // 61 s into a new one-minute timer, the player is paused and the remaining time is back to
        // 0.
        advance(61_000)
        assertFalse(player.playWhenReady)
        assertEquals(0L, MusicPlayer.sleepTimerRemaining.value)
    }

    @Test
    fun removingAndClearingKeepTheCurrentSongRight() {
        play(2)
        vm.removeFromPlaylist(0)
        // Removing a row before the current one shifts the index from 2 to 1 and keeps the same
        // song.
        assertEquals(listOf(1, songs[2]), listOf(MusicPlayer.currentIndex.value, current))
        vm.removeFromPlaylist(1)
        // Removing the current row makes the following song current at the same index, so songs[3]
        // is at 1.
        assertEquals(listOf(1, songs[3]), listOf(MusicPlayer.currentIndex.value, current))
        assertEquals(listOf(songs[1], songs[3]), MusicPlayer.playlist.value)
        vm.clearPlaylist()
        assertNull(current)
        assertEquals(listOf(0, emptyList<Song>()), listOf(MusicPlayer.currentIndex.value, MusicPlayer.playlist.value))
        vm.playNext(songs[0])
        // playNext on an empty queue just adds the song.
        assertEquals(listOf(songs[0]), MusicPlayer.playlist.value)
    }

    @Test
    fun serviceShowsTheSongAndItsActionsControlPlayback() {
        play(0)
        // The first play started MusicPlaybackService; Robolectric only records that intent, so
        // the test builds and starts the service with it.
        val started = shadowOf(app).nextStartedService
        assertEquals(MusicPlaybackService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(MusicPlaybackService::class.java, started).create().startCommand(0, 1).get()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = { manager.allNotifications.single() }
        val title = { notification().extras.getString(Notification.EXTRA_TITLE) }
        // Waits until the notification shows the title and a loaded large icon.
        waitUntil { title() == songs[0].name && notification().getLargeIcon() != null }
        assertEquals(songs[0].artist, notification().extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(service).lastForegroundNotificationId != 0)
        assertFalse(shadowOf(service).isForegroundStopped)

        // Sends the action's PendingIntent and then passes the recorded intent to the service;
        // judging by the outcomes, action 0 is previous, 1 is play/pause and 2 is next.
        fun tap(action: Int) {
            notification().actions[action].actionIntent.send()
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        }
        tap(2)
        waitUntil { current == songs[1] && title() == songs[1].name }
        tap(0)
        waitUntil { current == songs[0] }
        tap(1)
        waitUntil { !MusicPlayer.isPlaying.value && notification().actions[1].title == "播放" }
    }

    @Test
    fun newViewModelAfterRestartRestoresQueueIndexAndPosition() {
        play(2)
        vm.seekTo(900)
        vm.playPause()
        waitUntil { !MusicPlayer.isPlaying.value }
        val position = player.currentPosition
        assertTrue(position >= 900)
        val saved = PlaybackStatePreferences(app)
        // The position saved after the pause must equal the player's position exactly before the
        // restart.
        waitUntil { runBlocking { saved.savedCurrentPosition.first() } == position }

        restart(restore = true)
        waitUntil { MusicPlayer.playlist.value == songs }
        assertEquals(listOf(2, songs[2]), listOf(MusicPlayer.currentIndex.value, current))
        assertEquals(position, player.currentPosition)
    }
}

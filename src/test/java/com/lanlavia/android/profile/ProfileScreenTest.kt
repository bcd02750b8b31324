/*
 * Exercises the profile tab of the main activity under Robolectric: registration and login, cloud
 * backup and restore, logout, playback, theme, playlist and storage settings, data repair and the
 * about pages. Each test opens the tab with openProfile and reaches rows with tap. It waits
 * through until, which moves the main looper's clock forward on every poll, so work that waits on
 * main-thread delays can finish within a poll loop. Preconditions are written straight into the
 * DAO or preference classes with runBlocking. Results are read back from the database,
 * MusicPlayer's fields, the window's status-bar flag, or the latest toast via ShadowToast.
 */
package com.lanlavia.android.profile

import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import com.lanlavia.android.MainActivity
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.database.entity.DownloadEntity
import com.lanlavia.android.data.model.Playlist
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.model.toPlaylistSong
import com.lanlavia.android.data.preferences.AudioFocusPreferences
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.preferences.AudioQualityPreferences
import com.lanlavia.android.data.preferences.FadePreferences
import com.lanlavia.android.data.preferences.PlaylistPreferences
import com.lanlavia.android.data.preferences.SongAddPosition
import com.lanlavia.android.data.preferences.ThemeMode
import com.lanlavia.android.data.preferences.ThemePreferences
import com.lanlavia.android.data.preferences.UserPreferences
import com.lanlavia.android.data.repository.PlaylistRepository
import com.lanlavia.android.player.MusicPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    init {
        TestStub.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through rule.activity on each access, so it can only be used after the rule has
     * launched the activity.
     */
    private val context get() = rule.activity.applicationContext
    private val dao get() = AppDatabase.getDatabase(context).playlistDao()

    private fun openProfile() {
        rule.onNodeWithText("我的").performClick()
        waitFor("播放设置")
    }

    /** 先把列表滚到该项再点击 */
    private fun tap(text: String) {
        // onNode needs exactly one node that can scroll to an index. Scrolling it to the item
        // first makes lazy rows that were never composed exist, so the text lookup on the next
        // line can find them.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * hasText matches whole text values by default, so the label "密码" does not match the "确认密码"
     * field. hasSetTextAction limits the match to editable fields.
     */
    private fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /** 等待期间主线程时钟也向前走（界面协程、ViewModel 的收集和 delay 都在主线程恢复） */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Each poll advances the clock by 50 ms, while waitUntil's 10 s limit counts real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun waitFor(text: String, shown: Boolean = true) =
        until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    /**
     * Matches by prefix, so toasts with extra text still count. The == true comparison treats "no
     * toast yet" (null) as not matched.
     */
    private fun waitToast(prefix: String) = until { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun registerLoginBackupRestoreAndLogout() {
        // Clears the stored user info so the test starts logged out. The playlist with two songs
        // inserted next is what the backup and restore steps check later.
        runBlocking { UserPreferences(context).clearUserInfo() }
        val playlistId = runBlocking { dao.insertPlaylist(Playlist(name = "旅行歌单")) }
        runBlocking { dao.insertSongsToPlaylist(listOf(Song(id = "11", name = "海风"), Song(id = "12", name = "山路")).map { it.toPlaylistSong(playlistId) }) }
        // The timestamp gives each run a different address for registration.
        val email = "profile${System.currentTimeMillis()}@example.com"
        openProfile()

        // 注册：用 stub 打印的验证码
        tap("登录/注册")
        rule.onNodeWithText("没有账号？去注册").performClick()
        type("邮箱", email)
        type("密码", "secret1")
        // Typing a different confirmation first checks the mismatch message, then the matching
        // value clears the way to request a code.
        type("确认密码", "secret2")
        waitFor("两次密码不一致")
        type("确认密码", "secret1")
        rule.onNodeWithText("获取验证码").performClick()
        waitToast("验证码已发送")
        // Regex.escape keeps the dots and other symbols in the address literal. The group captures
        // six digits, and !! fails the test if the log has no such line.
        val code = Regex("verify code for ${Regex.escape(email)} \\(reg\\): (\\d{6})")
            .find(TestStub.logFile.readText())!!.groupValues[1]
        type("验证码", code)
        rule.onNodeWithText("注册").performClick()
        waitToast("注册成功")

        // 登录：密码错误时显示服务器的消息，正确后卡片显示邮箱
        type("密码", "wrong")
        rule.onNodeWithText("登录").performClick()
        waitToast("登录失败: 账号或密码错误")
        type("密码", "secret1")
        rule.onNodeWithText("登录").performClick()
        waitFor("退出登录")
        rule.onNodeWithText(email).assertExists()

        // 云端备份，本地删掉歌单后恢复
        tap("数据管理")
        tap("云端备份")
        waitToast("备份成功")
        // The playlist is deleted only locally, after the backup toast, so finding it again can
        // only come from the restore.
        runBlocking { dao.deletePlaylistById(playlistId) }
        tap("云端恢复")
        waitToast("恢复完成")
        // The restore result is polled rather than read once. The check needs the same name and
        // both songs, not just the playlist row.
        until {
            runBlocking { dao.getAllPlaylists().first() }.any { it.playlist.name == "旅行歌单" && it.songs.size == 2 }
        }

        tap("退出登录")
        waitFor("未登录")
        waitToast("退出登录成功")
        // After logout the stored token reads as null.
        assertEquals(null, runBlocking { UserPreferences(context).token.first() })
    }

    @Test
    fun playbackSettingsReachThePlayer() {
        // Stores fade on, audio focus on and 320K quality before the screen opens, so each toggle
        // below starts from a known state.
        runBlocking {
            FadePreferences(context).setFadeEnabled(true)
            AudioFocusPreferences(context).setAudioFocusEnabled(true)
            AudioQualityPreferences(context).setAudioQuality(AudioQuality.Q320K)
        }
        openProfile()
        tap("播放设置")
        // Waits until MusicPlayer has picked up the stored fade setting before the tap switches it
        // off, so the later false value comes from the toggle.
        until { MusicPlayer.fadeEnabled }
        tap("淡入淡出效果")
        until { !MusicPlayer.fadeEnabled }
        tap("音频焦点管理")
        waitFor("已关闭（可与其他音频同时播放）")
        until { !MusicPlayer.audioFocusEnabled }

        tap("音质设置")
        rule.onNodeWithText("无损 FLAC").performClick()
        // After choosing lossless, the 320K label is no longer anywhere on screen, while the
        // lossless label remains.
        waitFor("高品质 320K", shown = false)
        rule.onNodeWithText("无损 FLAC").assertExists()
    }

    @Test
    fun themeChoiceRecoloursTheApp() {
        // The light theme is stored first so that lightBars starts true. Picking the dark mode
        // must then turn the status-bar appearance dark.
        runBlocking { ThemePreferences(context).setThemeMode(ThemeMode.LIGHT) }
        val window = rule.activity.window
        val lightBars = { WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars }
        openProfile()
        until { lightBars() }
        tap("显示设置")
        tap("外观主题")
        rule.onNodeWithText("深色模式").performClick()
        until { !lightBars() }
        waitFor("浅色模式", shown = false)
    }

    @Test
    fun songAddPositionDecidesWhereSongsGo() {
        runBlocking { PlaylistPreferences(context).setSongAddPosition(SongAddPosition.TOP) }
        // A repository built on the same DAO adds songs directly, without the UI, while the
        // settings screen is open.
        val repository = PlaylistRepository(dao, context)
        val id = runBlocking { dao.insertPlaylist(Playlist(name = "位置")) }
        fun add(songId: String) = runBlocking { repository.addSongToPlaylist(id, Song(id = songId)) }
        fun order() = runBlocking { dao.getSongsFromPlaylist(id) }.map { it.songId }
        openProfile()
        tap("歌单设置")
        add("a")
        add("b")
        // With TOP, each new song goes first: adding a then b gives [b, a].
        assertEquals(listOf("b", "a"), order())
        tap("歌曲添加位置")
        waitFor("添加到底部")
        add("c")
        // After the toggle, c is appended at the end, giving [b, a, c], while the earlier order
        // stays unchanged.
        assertEquals(listOf("b", "a", "c"), order())
    }

    @Test
    fun storageDialogShowsSizesAndClearsThem() {
        // 3072 bytes are 3072 / 1024 = 3 KB, shown with two decimals as "3.00 KB".
        val imageDir = File(context.cacheDir, "image_cache").apply { mkdirs() }
        File(imageDir, "cover").writeBytes(ByteArray(3072))
        openProfile()
        tap("数据管理")
        tap("存储管理")
        waitFor("3.00 KB")
        rule.onNodeWithText("清除所有缓存").performScrollTo().performClick()
        rule.onNodeWithText("清除").performClick()
        // Waits until exactly three size labels read "0 B", so every size row in the dialog has
        // dropped to zero.
        until { rule.onAllNodesWithText("0 B").fetchSemanticsNodes().size == 3 }
        // Clearing removes the cache directory itself, not only the file inside it.
        assertFalse(imageDir.exists())
    }

    @Test
    fun repairDataReportsItsCounts() {
        // Two playlist songs and one download are stored with source-prefixed ids, which makes
        // three records for the repair count.
        val id = runBlocking { dao.insertPlaylist(Playlist(name = "旧数据")) }
        runBlocking {
            dao.insertSongsToPlaylist(listOf("netease_101", "qq_202").map { Song(id = it).toPlaylistSong(id) })
            AppDatabase.getDatabase(context).downloadDao().insertDownload(DownloadEntity(songId = "kuwo_303", songName = "", artist = "",
                album = "", picUrl = "", platform = "kuwo", quality = "320k", status = "COMPLETED"))
        }
        openProfile()
        tap("数据管理")
        tap("修复数据")
        waitToast("修复完成！已修复 3 条数据")
        // Repair removed the prefixes ("netease_101" becomes "101") and kept the song order.
        assertEquals(listOf("101", "202"), runBlocking { dao.getSongsFromPlaylist(id) }.map { it.songId })
        // A second run finds nothing left to change, which shows the repair does not rewrite data
        // twice.
        tap("修复数据")
        waitToast("没有需要修复的数据")
    }

    @Test
    fun aboutPageAndUpdateLogOpen() {
        openProfile()
        tap("关于")
        tap("关于应用")
        waitFor("应用简介")
        // Tapping the version label opens the update log, and tapping an entry's title expands its
        // details.
        rule.onNodeWithText("版本 1.1.2").performClick()
        waitFor("更新日志")
        rule.onNodeWithText("V1.0.9").performClick()
        waitFor("断点续播：重新打开应用后，自动恢复上次的播放列表和播放进度")
        assertTrue(rule.onAllNodesWithText("新增").fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithContentDescription("返回").performClick()
        // After closing the dialog and going back, a row from the previous screen shows again.
        waitFor("加入QQ群")
    }
}

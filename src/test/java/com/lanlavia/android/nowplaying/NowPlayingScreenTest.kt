package com.lanlavia.android.nowplaying

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.lanlavia.android.MainActivity
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.model.PlayMode
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.PlayModePreferences
import com.lanlavia.android.player.MusicPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NowPlayingScreenTest {
    init {
        TestStub.start()
        org.robolectric.shadows.ShadowLog.stream = System.out // DEBUG
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, shown: Boolean = true) = rule.waitUntil(10_000) {
        (rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
            rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()) == shown
    }

    private val noText = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    private fun <T> waitUntilEquals(expected: T, actual: () -> T) = rule.waitUntil(10_000) { actual() == expected }

    /** 搜索后点击结果播放，再切到播放页 */
    private fun playSearchResult(keyword: String, title: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(keyword)
        rule.onNode(hasText("搜索") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        waitFor(title)
        rule.onNodeWithText(title).performClick()
        waitUntilEquals(title) { MusicPlayer.currentSong.value?.name }
        rule.onNodeWithText("播放").performClick()
        waitFor("专辑封面")
    }

    private fun advance(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        rule.waitForIdle()
    }

    /** stub 的音频只有约 1.6 秒，单曲循环让当前歌曲不自动切走 */
    private fun repeatOne() {
        runBlocking { PlayModePreferences(rule.activity).setPlayMode(PlayMode.REPEAT_ONE) }
        waitUntilEquals(PlayMode.REPEAT_ONE) { MusicPlayer.playMode.value }
    }

    private fun pause() {
        rule.onNodeWithContentDescription("暂停").performClick()
        advance(Duration.ofSeconds(1))
        waitUntilEquals(false) { MusicPlayer.isPlaying.value }
    }

    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    private fun isBold(text: String): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        return layouts.first().layoutInput.style.fontWeight == FontWeight.Bold
    }

    @Test
    fun nowPlayingShowsSongAndControlsChangePlayback() {
        rule.runOnUiThread { MusicPlayer.clearPlaylist() }
        rule.onNodeWithText("播放").performClick()
        waitFor("暂无播放歌曲")
        rule.onNodeWithText("搜索").performClick()
        repeatOne()
        playSearchResult("林一舟", "晚风小路")
        rule.onNodeWithText("林一舟").assertExists()
        // 进度条随播放前进
        rule.waitUntil(10_000) { rule.onNode(slider).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current > 0f }

        pause()
        rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(1000f) }
        waitUntilEquals(true) { MusicPlayer.getCurrentPosition() in 900..1100 }
        rule.onNode(hasContentDescription("播放") and noText).performClick()
        waitUntilEquals(true) { MusicPlayer.isPlaying.value }

        rule.onNodeWithContentDescription("下一首").performClick()
        advance(Duration.ofSeconds(1))
        waitUntilEquals("星河") { MusicPlayer.currentSong.value?.name }
        waitFor("星河")
        rule.onNodeWithContentDescription("上一首").performClick()
        advance(Duration.ofSeconds(1))
        waitUntilEquals("晚风小路") { MusicPlayer.currentSong.value?.name }
    }

    @Test
    fun favouriteSleepTimerAndModes() {
        repeatOne()
        playSearchResult("苏青", "海边的信")

        val dao = AppDatabase.getDatabase(rule.activity).playlistDao()
        rule.onNodeWithContentDescription("收藏").performClick()
        waitFor("取消收藏")
        waitUntilEquals(true) {
            runBlocking { "1902" in dao.getAllPlaylists().first().single { it.playlist.isSystemPlaylist }.songs.map { it.songId } }
        }

        // 定时 1 分钟：显示倒计时，到点暂停
        rule.onNodeWithContentDescription("定时关闭").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("1")
        rule.onNodeWithText("开始").performClick()
        waitFor("01:00 后停止播放")
        advance(Duration.ofSeconds(15))
        waitFor("00:45 后停止播放")
        advance(Duration.ofSeconds(46))
        waitFor("00:45 后停止播放", shown = false)
        waitUntilEquals(false) { MusicPlayer.isPlaying.value }

        // 播放模式按声明顺序循环四种
        var mode = PlayMode.REPEAT_ONE
        repeat(4) {
            rule.onNodeWithText(mode.displayName).performClick()
            mode = mode.next()
            waitUntilEquals(mode) { MusicPlayer.playMode.value }
        }
    }

    @Test
    fun lyricsFollowPositionTapSeeksAndMissingLyrics() {
        repeatOne()
        playSearchResult("林一舟", "晚风小路")
        pause()
        rule.onNodeWithContentDescription("歌词").performClick()
        waitFor("晚风吹过小路")
        rule.onNodeWithText("我们慢慢走回家").assertExists()

        // 点一行跳到它的时间，当前行（加粗）随位置改变
        rule.onNodeWithText("晚风吹过小路").performClick()
        waitUntilEquals(true) { MusicPlayer.getCurrentPosition() in 1000..1100 }
        rule.waitUntil(10_000) { isBold("晚风吹过小路") }
        rule.onNodeWithText("晚风小路 - 林一舟").performClick()
        rule.waitUntil(10_000) { isBold("晚风小路 - 林一舟") && !isBold("晚风吹过小路") }

        rule.onNodeWithText("搜索").performClick()
        playSearchResult("白石", "纯音乐 雨")
        rule.onNodeWithContentDescription("歌词").performClick()
        waitFor("暂无歌词")
    }

    @Test
    fun queueListsPlaysRemovesPagesAndClears() {
        repeatOne()
        val songs = (1..60).map { Song(id = "1901", name = "第${it}首", artist = "林一舟", platform = "netease") }
        rule.runOnUiThread { MusicPlayer.playSongs(songs, 0) }
        rule.onNodeWithText("列表").performClick()
        waitFor("播放列表 (60)")
        rule.onNodeWithContentDescription("正在播放").assertExists()

        rule.onNodeWithText("第3首").performClick()
        advance(Duration.ofSeconds(1))
        waitUntilEquals(2) { MusicPlayer.currentIndex.value }

        rule.onAllNodesWithContentDescription("移除")[1].performClick()
        waitFor("播放列表 (59)")
        waitFor("第2首", shown = false)

        // 第一页 50 首；翻到第二页后点击的歌按它在整个队列里的位置播放
        rule.onNode(hasScrollAction()).performScrollToIndex(50)
        waitFor("1 / 2")
        rule.onAllNodes(
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and isEnabled() and
                noText and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        ).onFirst().performClick()
        waitFor("第52首")
        rule.onNodeWithText("第60首").performClick()
        advance(Duration.ofSeconds(1))
        waitUntilEquals(58) { MusicPlayer.currentIndex.value }

        rule.onNodeWithText("清空").performClick()
        waitFor("播放列表为空")
        assertTrue(MusicPlayer.playlist.value.isEmpty())
    }
}

/*
 * Tests the now-playing screen, lyrics view, sleep timer and queue sheet of MainActivity against
 * the stub server. It mixes UI clicks with checks on the state flows of MusicPlayer, which is
 * shared across tests. The main looper's clock only moves when the test advances it, so every wait
 * goes through waitUntil, which steps it 20 ms before each check. Most tests switch to repeat-one
 * first, and tearDown releases the shared ExoPlayer so the next test starts with a new one.
 */
package com.lanlavia.android.nowplaying

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavia.android.MainActivity
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.model.PlayMode
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.PlayModePreferences
import com.lanlavia.android.player.MusicPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** instrumentedPackages：定时关闭读的墙钟跟随 Robolectric 的时钟 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lanlavia.android.player"])
class NowPlayingScreenTest {
    /**
     * Runs during construction, ahead of the rule field, so the stub server is up before the
     * activity launches.
     */
    init {
        TestStub.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        // MusicPlayer holds the player outside the activity, so it must be released and cleared
        // here or it would carry into the next test.
        MusicPlayer.exoPlayer?.release()
        MusicPlayer.exoPlayer = null
    }

    /**
     * Picks nodes with no text, so the icon-only play button is chosen over the navigation tab
     * that shows the same word.
     */
    private val noText = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
    /**
     * Finds the seek slider by its SetProgress action; onNode fails if more than one node matches.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    /**
     * Runs every main-looper task due within duration and moves Robolectric's clock forward by
     * that much.
     */
    private fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** 每次检查前把主线程时钟推进 20 ms（淡入淡出、进度轮询和定时器都跑在主线程上） */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
        advance(Duration.ofMillis(20))
        condition()
    }

    /**
     * Counts a node whose text or content description matches, so icon buttons count as shown;
     * substring applies to the text only.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, isShown: Boolean = true) = waitUntil { shown(text) == isShown }

    /** stub 的音频只有约 1.6 秒，单曲循环让当前歌曲不自动切走 */
    private fun repeatOne() {
        // Writes the preference, then waits until MusicPlayer reflects it, because the player
        // picks it up asynchronously.
        runBlocking { PlayModePreferences(rule.activity).setPlayMode(PlayMode.REPEAT_ONE) }
        waitUntil { MusicPlayer.playMode.value == PlayMode.REPEAT_ONE }
    }

    /** 搜索后点击结果播放，再切到播放页 */
    private fun playSearchResult(keyword: String, title: String) {
        // Assumes the screen has exactly one text field.
        rule.onNode(hasSetTextAction()).performTextReplacement(keyword)
        // The Button role tells the search button apart from the search tab, which has the same
        // text.
        rule.onNode(hasText("搜索") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        waitFor(title)
        rule.onNodeWithText(title).performClick()
        // Waits for the player to switch songs, then opens the play tab; the album cover's
        // description shows that the screen is up.
        waitUntil { MusicPlayer.currentSong.value?.name == title }
        rule.onNodeWithText("播放").performClick()
        waitFor("专辑封面")
    }

    /** 淡出要 600 ms：在一轮单曲循环的前半段点暂停，免得碰上循环开头的缓冲 */
    private fun pause() {
        waitUntil { MusicPlayer.exoPlayer!!.let { it.isPlaying && it.currentPosition < 800 } && shown("暂停") }
        rule.onNodeWithContentDescription("暂停").performClick()
        // Waits on playWhenReady, the player's requested state, rather than on any UI change.
        waitUntil { !MusicPlayer.exoPlayer!!.playWhenReady }
    }

    /** 当前歌词行加粗显示 */
    private fun isBold(text: String): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's current layout, and its text style
        // carries the rendered weight.
        rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        return layouts.first().layoutInput.style.fontWeight == FontWeight.Bold
    }

    @Test
    fun nowPlayingShowsSongAndControlsChangePlayback() {
        // Empties the queue on the UI thread, so the play tab first shows its empty state.
        rule.runOnUiThread { MusicPlayer.clearPlaylist() }
        rule.onNodeWithText("播放").performClick()
        waitFor("暂无播放歌曲")
        rule.onNodeWithText("搜索").performClick()
        repeatOne()
        playSearchResult("林一舟", "晚风小路")
        rule.onNodeWithText("林一舟").assertExists()
        // 默认小屏上封面缩进剩余空间：不被截掉，也不压住歌名
        val cover = rule.onNodeWithContentDescription("专辑封面").getUnclippedBoundsInRoot()
        // Bounds are measured from the root: a top of at least 0 means the cover is not cut off,
        // and a bottom at or above the title's top means the two do not overlap.
        assertTrue(cover.top >= 0.dp && cover.bottom <= rule.onNodeWithText("晚风小路").getUnclippedBoundsInRoot().top)
        // 进度条随播放前进
        waitUntil { rule.onNode(slider).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current > 0f }

        pause()
        // Seeks to 1000 while paused; the wait accepts 900 to 1100.
        rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(1000f) }
        waitUntil { MusicPlayer.getCurrentPosition() in 900..1100 }
        rule.onNode(hasContentDescription("播放") and noText).performClick()
        waitUntil { MusicPlayer.isPlaying.value }

        // Next reaches the second search hit even in repeat-one, and previous brings back the
        // first.
        rule.onNodeWithContentDescription("下一首").performClick()
        waitUntil { MusicPlayer.currentSong.value?.name == "星河" }
        waitFor("星河")
        rule.onNodeWithContentDescription("上一首").performClick()
        waitUntil { MusicPlayer.currentSong.value?.name == "晚风小路" }
    }

    @Test
    fun favouriteSleepTimerAndModes() {
        repeatOne()
        playSearchResult("苏青", "海边的信")

        val dao = AppDatabase.getDatabase(rule.activity).playlistDao()
        // The favourite button starts disabled, so the test waits for an enabled one before
        // clicking.
        waitUntil { rule.onAllNodes(hasContentDescription("收藏") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("收藏").performClick()
        waitUntil {
            // Checks the database itself: the song id must be among the songs of the system
            // playlist, and single throws unless there is exactly one such playlist.
            runBlocking { "1902" in dao.getAllPlaylists().first().single { it.playlist.isSystemPlaylist }.songs.map { it.songId } }
        }
        waitFor("取消收藏")

        // 定时 1 分钟：显示倒计时，到点暂停
        rule.onNodeWithContentDescription("定时关闭").performClick()
        // Types 1 into the dialog's only text field, for a one-minute timer.
        rule.onNode(hasSetTextAction()).performTextReplacement("1")
        rule.onNodeWithText("开始").performClick()
        waitUntil { shown("后停止播放", substring = true) }
        advance(Duration.ofSeconds(30))
        // After 30 s the remaining time must be between 1 and 30000 ms, and the label must show it
        // as 00:ss; for example, 29500 ms reads 00:29.
        waitUntil { MusicPlayer.sleepTimerRemaining.value.let { it in 1..30_000 && shown("00:%02d 后停止播放".format(it / 1000)) } }
        // 31 more seconds passes the 60 s mark, so the countdown label goes away and playback
        // stops.
        advance(Duration.ofSeconds(31))
        waitUntil { !shown("后停止播放", substring = true) && !MusicPlayer.isPlaying.value }

        // 播放模式按声明顺序循环四种
        var mode = PlayMode.REPEAT_ONE
        // Each click on the button labelled with the current mode's displayName must move to
        // mode.next(); four clicks starting from REPEAT_ONE come back to it.
        repeat(4) {
            rule.onNodeWithText(mode.displayName).performClick()
            mode = mode.next()
            waitUntil { MusicPlayer.playMode.value == mode }
        }
    }

    @Test
    fun lyricsFollowPositionTapSeeksAndMissingLyrics() {
        repeatOne()
        playSearchResult("林一舟", "晚风小路")
        pause()
        // 暂停时歌词才载入：当前行按现在的位置算，不等位置再变
        rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(1200f) }
        waitUntil { MusicPlayer.currentPosition.value in 1100..1300 }
        rule.onNodeWithContentDescription("歌词").performClick()
        waitFor("晚风吹过小路")
        waitUntil { isBold("晚风吹过小路") }
        rule.onNodeWithText("我们慢慢走回家").assertExists()

        // 点一行跳到它的时间，当前行随位置改变
        rule.onNodeWithText("晚风吹过小路").performClick()
        // Tapping a line seeks to its start time and keeps that line bold.
        waitUntil { MusicPlayer.getCurrentPosition() in 1000..1100 && isBold("晚风吹过小路") }
        rule.onNodeWithText("晚风小路 - 林一舟").performClick()
        // Tapping the title line moves the bold highlight there and off the earlier line.
        waitUntil { isBold("晚风小路 - 林一舟") && !isBold("晚风吹过小路") }

        rule.onNodeWithText("搜索").performClick()
        playSearchResult("白石", "纯音乐 雨")
        rule.onNodeWithContentDescription("歌词").performClick()
        // This track has no lyrics, so the lyrics view shows the placeholder.
        waitFor("暂无歌词")
    }

    @Test
    fun queueListsPlaysRemovesPagesAndClears() {
        repeatOne()
        // All 60 entries share id 1901 and differ only in name, so rows are told apart by name.
        val songs = (1..60).map { Song(id = "1901", name = "第${it}首", artist = "林一舟", platform = "netease") }
        rule.runOnUiThread { MusicPlayer.playSongs(songs, 0) }
        rule.onNodeWithText("列表").performClick()
        waitFor("播放列表 (60)")
        rule.onNodeWithContentDescription("正在播放").assertExists()

        rule.onNodeWithText("第3首").performClick()
        // The third row is queue index 2.
        waitUntil { MusicPlayer.currentIndex.value == 2 }

        // Removes the second row, the song named 第2首, so the count drops to 59.
        rule.onAllNodesWithContentDescription("移除")[1].performClick()
        waitFor("播放列表 (59)")
        waitFor("第2首", isShown = false)

        // 第一页 50 首；翻到第二页后点击的歌按它在整个队列里的位置播放
        rule.onNode(hasScrollAction()).performScrollToIndex(50)
        waitFor("1 / 2")
        // Takes the first enabled button with neither text nor description as the next-page arrow.
        rule.onAllNodes(
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and isEnabled() and
                noText and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        ).onFirst().performClick()
        waitFor("第52首")
        rule.onNodeWithText("第52首").performClick()
        // After the removal, 第52首 sits at queue index 50: subtract 1 for the 1-based names and 1
        // for the removed row.
        waitUntil { MusicPlayer.currentIndex.value == 50 }

        rule.onNodeWithText("清空").performClick()
        // Clearing must empty both the sheet and MusicPlayer.playlist.
        waitUntil { shown("播放列表为空") && MusicPlayer.playlist.value.isEmpty() }
    }
}

/*
 * Exercises the search screen of the main activity under Robolectric: aggregate and single-source
 * search, the blank-input and no-result messages, search history, and each result's play,
 * play-next, add-to-playlist, favourite and download actions. search types into the only editable
 * node and presses the search button. shown checks both text and content descriptions, and waitFor
 * and waitUntilEquals poll for up to 10 seconds. Results are read from MusicPlayer's queue and
 * index, the playlist and download DAOs, and the latest toast.
 */
package com.lanlavia.android.search

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.lanlavia.android.MainActivity
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.model.Playlist
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.preferences.AudioQualityPreferences
import com.lanlavia.android.player.MusicPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    init {
        TestStub.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun search(keyword: String) {
        // onNode needs exactly one editable node on screen, or it throws.
        rule.onNode(hasSetTextAction()).performTextReplacement(keyword)
        // The Button role check keeps other nodes with the same text from matching.
        rule.onNode(hasText("搜索") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
    }

    /**
     * Content descriptions are included because the history delete icons are found only by labels
     * such as "删除 晚风".
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
        rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, shown: Boolean = true) = rule.waitUntil(10_000) { shown(text) == shown }

    // 先让主线程跑完 viewModelScope 里排队的协程，再读结果
    private fun <T> waitUntilEquals(expected: T, actual: () -> T) = rule.waitUntil(10_000) {
        rule.waitForIdle()
        actual() == expected
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun searchModesMessagesAndHistory() {
        // 聚合搜索列出三个音源里匹配的歌曲
        search("晚风")
        waitFor("晚风小路")
        rule.onNodeWithText("陈木 - 城市").assertExists()
        rule.onNodeWithText("何远 - 信笺").assertExists()

        // 关闭聚合搜索后只搜所选音源，键盘的搜索键同样触发搜索
        rule.onNode(isToggleable()).performClick()
        // 默认小屏上音源名各占一行
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText("QQ音乐", useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        assertEquals(1, layouts.single().lineCount)
        rule.onNodeWithText("酷我音乐").performClick()
        rule.onNode(hasSetTextAction()).performImeAction()
        // Waits for the selected source's song to appear and for the other source's song to
        // disappear.
        rule.waitUntil(10_000) { shown("陈木 - 城市") && !shown("晚风小路") }
        rule.onNodeWithText("何远 - 信笺").assertDoesNotExist()
        // Turns aggregate mode back on for the searches that follow.
        rule.onNode(isToggleable()).performClick()

        // A blank-only keyword gets the same prompt as empty input.
        search("  ")
        waitFor("请输入搜索关键词")
        search("无此歌")
        waitFor("未找到相关歌曲")

        // 历史：点击重新搜索，清除搜索框后回到历史，逐条删除，全部清空
        rule.onNodeWithText("晚风").performClick()
        waitFor("晚风小路")
        // Clearing the field brings the history back, now with both earlier keywords.
        rule.onNodeWithContentDescription("清除").performClick()
        waitFor("删除 晚风")
        rule.onNodeWithContentDescription("删除 晚风").performClick()
        waitFor("删除 晚风", shown = false)
        rule.onNodeWithContentDescription("删除 无此歌").assertExists()
        rule.onNodeWithText("清空").performClick()
        waitFor("删除 无此歌", shown = false)
    }

    @Test
    fun tapPlaysAndMenuActionsDoTheirJobs() {
        val context = rule.activity.applicationContext
        val dao = AppDatabase.getDatabase(context).playlistDao()
        val playlistId = runBlocking {
            // Stores lossless quality so that the download menu item reads "下载 (无损 FLAC)". The
            // last line sets 320K again.
            AudioQualityPreferences(context).setAudioQuality(AudioQuality.FLAC)
            dao.insertPlaylist(Playlist(name = "通勤"))
        }
        search("林一舟")
        waitFor("第七天")

        // 点击一首：从这首开始播放整个结果列表
        rule.onNodeWithText("星河").performClick()
        waitUntilEquals("1903") { MusicPlayer.currentSong.value?.id }
        // Tapping the second result queues the whole list in result order (1901, 1903, 003aXq4)
        // and makes the tapped 1903 current.
        assertEquals(listOf("1901", "1903", "003aXq4"), MusicPlayer.playlist.value.map { it.id })

        // Indexes the "更多" buttons in result order: row 0 is 1901, row 1 is 1903 and row 2 is
        // 003aXq4.
        fun menu(row: Int, item: String) {
            rule.onAllNodesWithContentDescription("更多")[row].performClick()
            rule.onNodeWithText(item).performClick()
        }
        // 下一首播放：晚风小路移到正在播放的星河之后
        menu(0, "下一首播放")
        // Moving 1901 from before the current song to after it gives [1903, 1901, 003aXq4]. The
        // current song's index shifts from 1 to 0. These assertions run without waiting.
        assertEquals(listOf("1903", "1901", "003aXq4"), MusicPlayer.playlist.value.map { it.id })
        assertEquals(0, MusicPlayer.currentIndex.value)

        menu(2, "添加到歌单")
        rule.onNodeWithText("通勤").performClick()
        // The first add stores the song. Repeating it for the same song then shows the duplicate
        // toast.
        waitUntilEquals(listOf("003aXq4")) { runBlocking { dao.getSongsFromPlaylist(playlistId).map { it.songId } } }
        menu(2, "添加到歌单")
        rule.onNodeWithText("通勤").performClick()
        waitUntilEquals("歌曲已存在于歌单中") { ShadowToast.getTextOfLatestToast() }

        menu(1, "收藏")
        waitUntilEquals(true) {
            // Favouriting adds to the one system playlist. single() fails if there is not exactly
            // one.
            runBlocking { "1903" in dao.getAllPlaylists().first().single { it.playlist.isSystemPlaylist }.songs.map { it.songId } }
        }

        // 按音质设置下载
        menu(2, "下载 (无损 FLAC)")
        // The download record stores the stored quality in lowercase, as "flac".
        waitUntilEquals("flac") { runBlocking { AppDatabase.getDatabase(context).downloadDao().getDownloadBySongId("003aXq4")?.quality } }
        waitUntilEquals("开始下载：第七天") { ShadowToast.getTextOfLatestToast() }
        runBlocking { AudioQualityPreferences(context).setAudioQuality(AudioQuality.Q320K) }
    }
}

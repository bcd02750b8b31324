/*
 * Drives the playlists tab of the real main activity through Compose semantics under Robolectric,
 * then checks the outcome both on screen and in the playlist DAO. Every test starts from
 * openPlaylistsTab, which wipes songs and playlists before switching tabs, so later name lists can
 * be compared exactly. The helpers wrap the repeated moves: waitFor polls the semantics tree, card
 * matches a playlist row by name and song count, import fills the import dialog, and
 * names/playlist read one snapshot of the DAO's playlist flow with runBlocking.
 */
package com.lanlavia.android.playlists

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.lanlavia.android.MainActivity
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.player.MusicPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class PlaylistsScreenTest {
    /**
     * Init blocks and property initialisers run in declaration order, so the stub starts before
     * the compose rule below is even constructed, and so before the activity launches.
     */
    init {
        TestStub.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val dao get() = AppDatabase.getDatabase(rule.activity.applicationContext).playlistDao()

    @Before
    fun openPlaylistsTab() {
        // Both wipes finish before the tab is opened. The first test's final assertion shows that
        // the favourites playlist is still the only entry after this wipe.
        runBlocking { dao.deleteAllSongs(); dao.deleteAllPlaylists() }
        // isSelectable limits the match to the selectable tab item, so other nodes that show the
        // same text are not clicked.
        rule.onNode(hasText("歌单") and isSelectable()).performClick()
        waitFor(hasText("我喜欢的音乐"))
    }

    /**
     * Polls for up to 10 s until the presence of a match equals shown, so shown = false waits for
     * a node to disappear. waitUntil throws on timeout, which fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher, shown: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /**
     * first() takes the flow's current emission and stops collecting, giving the names in the
     * order the DAO returns them.
     */
    private fun names() = runBlocking { dao.getAllPlaylists().first().map { it.playlist.name } }

    /**
     * single throws when no playlist or more than one playlist has this name, so duplicate names
     * fail the test here.
     */
    private fun playlist(name: String) =
        runBlocking { dao.getAllPlaylists().first().single { it.playlist.name == name }.playlist }

    /**
     * Both texts must sit in the same merged node: card("夏夜散步", 3) matches only a row that also
     * shows "3 首歌曲".
     */
    private fun card(name: String, count: Int) = hasText(name) and hasText("$count 首歌曲")

    /**
     * With mode and target left null the dialog keeps its default choice. A target is given only
     * together with a merge or overwrite mode.
     */
    private fun import(link: String, mode: String? = null, target: String? = null) {
        rule.onNodeWithContentDescription("导入歌单").performClick()
        rule.onNodeWithText("歌单链接").performTextReplacement(link)
        mode?.let { rule.onNodeWithText(it).performScrollTo().performClick() }
        // hasAnyChild(isSelectable()) picks the option row that holds a selectable child, not
        // another label with the same playlist name. performScrollTo is needed because the options
        // may lie outside the visible part of the dialog.
        target?.let { rule.onNode(hasText(it) and hasAnyChild(isSelectable())).performScrollTo().performClick() }
        rule.onNodeWithText("导入").performClick()
    }

    @Test
    fun createOpenEditAndDeletePlaylist() {
        rule.onNodeWithContentDescription("新建歌单").performClick()
        rule.onNodeWithText("歌单名称").performTextReplacement("跑步")
        rule.onNodeWithText("描述（可选）").performTextReplacement("晨跑用")
        rule.onNodeWithText("创建").performClick()
        waitFor(card("跑步", 0))

        rule.onNodeWithText("跑步").performClick()
        // The detail page shows the total as "共 N 首歌曲", unlike the list card's "N 首歌曲".
        waitFor(hasText("共 0 首歌曲"))
        rule.onNodeWithText("晨跑用").assertExists()

        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("编辑信息").performClick()
        rule.onNodeWithText("歌单名称").performTextReplacement("夜跑")
        rule.onNodeWithText("保存").performClick()
        waitFor(hasText("夜跑"))

        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("删除歌单").performClick()
        rule.onNodeWithText("删除").performClick()
        waitFor(hasText("我的歌单"))
        waitFor(hasText("夜跑"), shown = false)
        // After the delete, only the favourites playlist is left in the database.
        assertEquals(listOf("我喜欢的音乐"), names())
    }

    @Test
    fun importAsNewThenMergeAndOverwriteAndInvalidLink() {
        import("https://music.163.com/playlist?id=7001001")
        waitFor(card("夏夜散步", 3))

        // 覆盖导入保留歌单已存的更新链接
        val link = "https://music.163.com/playlist?id=7001001"
        runBlocking { dao.updatePlaylist(playlist("夏夜散步").copy(neteasePlaylistUrl = link)) }
        import("https://y.qq.com/n/ryqq/playlist/8002002", "合并到已有歌单", "夏夜散步")
        // The merge adds to the existing 3 songs. The overwrite below leaves 2, so this source has
        // 2 songs, and 3 + 2 = 5 shows that none of them duplicated an existing song.
        waitFor(card("夏夜散步", 5))
        import("https://y.qq.com/n/ryqq/playlist/8002002", "覆盖已有歌单", "夏夜散步")
        waitFor(card("夏夜散步", 2))
        assertEquals(link, playlist("夏夜散步").neteasePlaylistUrl)
        // Merge and overwrite changed the existing playlist in place and created no new one.
        assertEquals(listOf("我喜欢的音乐", "夏夜散步"), names())

        import("不是歌单链接")
        waitFor(hasText("无法识别歌单链接或ID，请检查输入"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun toplistSongsPlayFromDialogAndFromItsPage() {
        // 排行榜在我的歌单下方，加载后滚动过去
        fun scrollTo(text: String) = rule.waitUntil(10_000) {
            // performScrollToNode throws while the chart list has not loaded the target yet.
            // runCatching turns that into a false result, so waitUntil retries until it succeeds.
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        scrollTo("飙升榜")
        // 默认小屏上音源名各占一行
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the layout of the unmerged label
        // node. single() requires exactly one layout, and lineCount 1 means the label did not
        // wrap.
        rule.onNodeWithText("QQ音乐", useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        assertEquals(1, layouts.single().lineCount)
        rule.onNodeWithText("飙升榜").performClick()
        waitFor(hasText("晚风小路"))
        rule.onNodeWithText("晚风小路").performClick()
        // Tapping a song in the chart dialog starts playback. The queue keeps the chart's order
        // (1903, 1901, 1904), and the current song is the tapped 1901 in the middle, not at the
        // start.
        rule.waitUntil(10_000) { MusicPlayer.currentSong.value?.id == "1901" }
        assertEquals(listOf("1903", "1901", "1904"), MusicPlayer.playlist.value.map { it.id })
        assertEquals("netease", MusicPlayer.currentSong.value?.platform)

        // Switches the chart source. The second chart is then reached through its "查看全部" page
        // rather than the dialog.
        rule.onNodeWithText("酷我音乐").performClick()
        scrollTo("每周更新")
        rule.onNodeWithText("飙升榜").performClick()
        waitFor(hasText("山谷回声"))
        rule.onNodeWithText("查看全部").performClick()
        waitFor(hasText("向北"))
        rule.onNodeWithText("向北").performClick()
        rule.waitUntil(10_000) { MusicPlayer.currentSong.value?.id == "2804" }
        // The queue again keeps list order, with the tapped 2804 as current at the end.
        assertEquals(listOf("2802", "2801", "2804"), MusicPlayer.playlist.value.map { it.id })
        // 从排行榜页返回后仍是所选音源
        rule.onNodeWithContentDescription("返回").performClick()
        // isSelected checks that the chip for the chosen source is still selected, not only shown.
        waitFor(hasText("酷我音乐") and isSelected())
    }
}

/*
 * Tests the playlist detail screen with a 150-song playlist seeded in the database before each
 * test. Setup deletes every playlist and song first, so the seeded one is the only playlist and
 * the song counts in the header are exact. The tests cover paging and filtering, play-all and
 * single-song playback, and removing a song. They also update the playlist from a NetEase stub
 * link, first in merge mode and then in overwrite mode, and finish with a batch download.
 */
package com.lanlavia.android.playlists

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.lanlavia.android.MainActivity
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.model.Playlist
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.model.toPlaylistSong
import com.lanlavia.android.player.MusicPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 150 首歌的歌单页：分页、筛选、播放、移除、从网易云更新和批量下载 */
@RunWith(RobolectricTestRunner::class)
class PlaylistDetailTest {
    init {
        TestStub.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openBigPlaylist() {
        val dao = AppDatabase.getDatabase(rule.activity.applicationContext).playlistDao()
        runBlocking {
            dao.deleteAllSongs()
            dao.deleteAllPlaylists()
            val id = dao.insertPlaylist(Playlist(name = "大歌单"))
            // Names are zero-padded from 曲目001 to 曲目150 with positions 1 to 150, so the filter
            // 曲目12 matches exactly 曲目120 to 曲目129.
            dao.insertSongsToPlaylist((1..150).map {
                val n = "%03d".format(it)
                Song(id = "t$n", name = "曲目$n", artist = "歌手", album = "专辑", platform = "netease")
                    .toPlaylistSong(id).copy(position = it)
            })
        }
        // isSelectable picks the playlists navigation tab.
        rule.onNode(hasText("歌单") and isSelectable()).performClick()
        waitFor(hasText("大歌单"))
        rule.onNodeWithText("大歌单").performClick()
        waitFor(hasText("共 150 首歌曲"))
    }

    /**
     * Polls for up to 10 s until the presence of a match equals shown.
     */
    private fun waitFor(matcher: SemanticsMatcher, shown: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == shown
    }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * row picks among the per-song menu buttons in screen order.
     */
    private fun songMenu(row: Int, item: String) {
        rule.onAllNodesWithContentDescription("歌曲操作")[row].performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun pagesOfHundredAndFilter() {
        // The pager row sits below the list; page 1 ends at 曲目100.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("1 / 2"))
        rule.onNode(hasText("曲目100")).assertExists()
        // 翻页按钮在页码两侧，下一页是最后一个
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("1 / 2"))).onLast().performClick()
        waitFor(hasText("曲目101"))
        rule.onNode(hasText("曲目100")).assertDoesNotExist()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("2 / 2"))

        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("筛选歌曲"))
        rule.onNodeWithText("筛选歌曲").performTextReplacement("曲目12")
        waitFor(hasText("曲目120"))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("曲目129"))
        // The ten filtered songs fit on one page, so the page indicator is gone.
        rule.onNode(hasText("2 / 2")).assertDoesNotExist()
        rule.onNode(hasText("曲目130")).assertDoesNotExist()
    }

    @Test
    fun playAllPlayFromSongAndPlayOnlyOne() {
        menu("播放全部")
        // Play all queues all 150 songs, starting from the first.
        rule.waitUntil(10_000) { MusicPlayer.playlist.value.size == 150 }
        assertEquals("t001", MusicPlayer.currentSong.value?.id)

        rule.onNodeWithText("曲目002").performClick()
        rule.waitUntil(10_000) { MusicPlayer.currentSong.value?.id == "t002" }
        // Tapping a song plays from it and keeps the whole queue.
        assertEquals(150, MusicPlayer.playlist.value.size)

        songMenu(0, "仅播放此首")
        // Play only this one replaces the queue with the first row's song.
        rule.waitUntil(10_000) { MusicPlayer.playlist.value.map { it.id } == listOf("t001") }
    }

    @Test
    fun removeSong() {
        songMenu(0, "从歌单移除")
        waitFor(hasText("共 149 首歌曲"))
        rule.onNode(hasText("曲目001")).assertDoesNotExist()
    }

    @Test
    fun updateFromNeteaseMergeThenOverwriteThenBatchDownload() {
        menu("更新歌单")
        rule.onNodeWithText("歌单链接或ID").performTextReplacement("https://music.163.com/playlist?id=7001001")
        rule.onNodeWithText("更新").performClick()
        // Merge mode adds the three songs from the stub playlist to the 150.
        waitFor(hasText("共 153 首歌曲"))

        // 更新时用的链接已存入歌单，再次打开时自动填好
        menu("更新歌单")
        // The link is prefilled, and overwrite mode replaces the songs with those three.
        rule.onNodeWithText("覆盖模式").performScrollTo().performClick()
        rule.onNodeWithText("更新").performClick()
        waitFor(hasText("共 3 首歌曲"))
        rule.onNode(hasText("晚风小路")).assertExists()

        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("批量下载", substring = true).performClick()
        rule.onNodeWithText("开始下载").performClick()
        // All three stub songs must download without a failure.
        waitFor(hasText("下载完成：成功 3 首，失败 0 首"))
        rule.onNodeWithText("确定").performClick()
    }
}

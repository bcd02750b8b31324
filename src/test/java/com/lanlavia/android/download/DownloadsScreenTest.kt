/*
 * Checks the download management screen from end to end. A completed download, backed by a real
 * temp file, is written straight into the database. The test then navigates through the Mine tab,
 * data management and download management, and expects the row with its artist and completed
 * status. Tapping the first delete button must remove the row from the screen, the file from disk
 * and the record from the DAO.
 */
package com.lanlavia.android.download

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lanlavia.android.MainActivity
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.database.entity.DownloadEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    /**
     * Runs during construction, before the rule field is initialised, so the stub server is up
     * before MainActivity is launched.
     */
    init {
        TestStub.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls the one index-scrollable container until a node with this text is composed, then
     * clicks it; both lookups fail unless exactly one node matches.
     */
    private fun tap(text: String) {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    /**
     * Polls for up to 10 s until the presence of the text equals shown, so shown = false waits for
     * the text to disappear.
     */
    private fun waitFor(text: String, shown: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test
    fun completedDownloadShowsAndDeleteRemovesIt() {
        val dao = AppDatabase.getDatabase(rule.activity.applicationContext).downloadDao()
        val file = File.createTempFile("song", ".mp3").apply { writeText("x") }
        runBlocking {
            // Every existing download is cleared, so the seeded row is the only one and the first
            // delete button belongs to it.
            dao.getAllDownloadsOnce().forEach { dao.deleteDownloadBySongId(it.songId) }
            dao.insertDownload(DownloadEntity(songId = "003aXq2", songName = "灯塔", artist = "白石", album = "海岸线",
                picUrl = "", platform = "qq", quality = "320k", status = "COMPLETED", progress = 100, filePath = file.path,
                completedAt = System.currentTimeMillis()))
        }
        // 我的 → 数据管理 → 下载管理
        rule.onNodeWithText("我的").performClick()
        tap("数据管理")
        tap("下载管理")

        waitFor("灯塔")
        rule.onNodeWithText("白石 · 已完成").assertExists()
        // 最近完成的排在已下载的最前面
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        waitFor("灯塔", shown = false)
        // Deleting must also remove the file that filePath points to, not only the list row.
        assertFalse(file.exists())
        assertNull(runBlocking { dao.getDownloadBySongId("003aXq2") })
    }
}

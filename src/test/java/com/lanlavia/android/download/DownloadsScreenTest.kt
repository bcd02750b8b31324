package com.lanlavia.android.download

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.database.entity.DownloadEntity
import com.lanlavia.android.screens.DownloadsScreen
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
    @get:Rule
    val composeRule = createComposeRule()

    @Test
    fun completedDownloadShowsAndDeleteRemovesIt() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val dao = AppDatabase.getDatabase(context).downloadDao()
        val file = File.createTempFile("灯塔", ".mp3").apply { writeText("x") }
        runBlocking {
            dao.insertDownload(DownloadEntity(songId = "003aXq2", songName = "灯塔", artist = "白石", album = "海岸线",
                picUrl = "", platform = "qq", quality = "320k", status = "COMPLETED", progress = 100, filePath = file.path))
        }
        composeRule.setContent { DownloadsScreen(rememberNavController()) }

        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("灯塔").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("白石 · 已完成").assertExists()
        composeRule.onNodeWithContentDescription("删除").performClick()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("灯塔").fetchSemanticsNodes().isEmpty() }
        assertFalse(file.exists())
        assertNull(runBlocking { dao.getDownloadBySongId("003aXq2") })
    }
}

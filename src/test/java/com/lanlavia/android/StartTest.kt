/*
 * A Robolectric UI test that launches MainActivity against the local stub and checks start-up from
 * first launch to relaunch. @BeforeClass starts the stub, so its base-URL system properties are
 * set before the activity rule launches the activity. The test waits for both start-up dialogs,
 * saves a screenshot while they show, and dismisses them. It then checks the five tabs and
 * switches between two of them. Finally it recreates the activity to show that only the notice is
 * remembered as seen.
 */
package com.lanlavia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * 应用启动：MainActivity 连本机 stub 服务器，底部五个标签、版本更新对话框和只显示一次的公告。
 * 也是 README 的启动命令：把启动后的画面存为 target/screenshots/start.png。
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() { TestStub.start() }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsWithTabsUpdateAndNoticeShownOnce() {
        // Waits up to 10 s for each text. Both dialogs must be on screen before the screenshot is
        // taken.
        compose.waitUntilAtLeastOneExists(hasText("发现新版本 1.1.0"), 10_000)
        compose.waitUntilAtLeastOneExists(hasText("欢迎使用 LanlaVia，云端备份已上线"), 10_000)
        saveScreenshot()
        compose.onNodeWithText("稍后再说").performClick()
        compose.onNodeWithText("我知道了").performClick()
        compose.onNodeWithText("欢迎使用 LanlaVia，云端备份已上线").assertDoesNotExist()

        // A tab is text that is also selectable, so plain text with the same label does not match.
        listOf("搜索", "歌单", "播放", "列表", "我的").forEach { compose.onNode(tab(it)).assertExists() }
        compose.onNodeWithText("搜索歌曲、歌手").assertExists()
        compose.onNode(tab("歌单")).performClick()
        compose.onNodeWithText("我的歌单").assertExists()
        compose.onNodeWithText("搜索歌曲、歌手").assertDoesNotExist()
        compose.onNode(tab("我的")).performClick()
        compose.onNodeWithText("登录/注册").assertExists()

        // 公告已查看：重新启动后只再提示版本更新
        compose.activityRule.scenario.recreate()
        // recreate rebuilds the activity in the same process. The update prompt must appear again
        // while the notice stays absent.
        compose.waitUntilAtLeastOneExists(hasText("发现新版本 1.1.0"), 10_000)
        compose.onNodeWithText("欢迎使用 LanlaVia，云端备份已上线").assertDoesNotExist()
    }

    private fun tab(title: String) = hasText(title) and isSelectable()

    private fun saveScreenshot() {
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's current size, which for the configured 360x640 dp
        // xhdpi screen is 720x1280 px.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The draw runs on the UI thread, and NATIVE graphics mode makes the canvas render real
        // pixels.
        compose.runOnUiThread { view.draw(Canvas(bmp)) }
        // The path is relative to the working directory. Missing parent folders are created, and
        // an existing file is overwritten.
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

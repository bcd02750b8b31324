/*
 * Builds the about page: a Scaffold whose back arrow pops the NavController, a header whose
 * version text opens a changelog dialog, and a set of card sections. The changelog depends on one
 * remembered flag in AppHeader. Tapping the version sets it, which adds UpdateLogDialog to the
 * composition, and the dialog's dismiss callback clears it again. ExpandableVersionItem parses
 * each raw changelog line into a typed entry and draws it with a colored label. Each section
 * object wraps a single AboutSection call behind an operator invoke, so callers can use it like a
 * composable function.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavia.android.components.UpdateLogItemData
import com.lanlavia.android.components.UpdateLogType

/**
 * 关于页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(navController: NavController) {
    // The Scaffold's inner padding, which includes the space for the top app bar, is passed on to
    // AboutScreenContent.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("关于应用") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { paddingValues ->
        AboutScreenContent(paddingValues)
    }
}

/**
 * 应用名称和版本号，点击版本号查看更新日志
 */
@Composable
fun AppHeader() {
    // The flag is held with remember, so it starts as false each time AppHeader enters the
    // composition. It is the only switch that shows the changelog dialog.
    var showUpdateLog by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Default.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Text("LanlaVia", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        // Only the version line is clickable. The padding modifier comes after clickable, so the 8
        // dp padding sits inside the touch area and makes the target larger than the text.
        Text(
            text = "版本 1.1.2",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .clickable { showUpdateLog = true }
                .padding(8.dp)
        )
    }
    // The dialog is placed outside the Column but in the same composable. It appears over the
    // page, and its onDismiss resets the flag, which removes it on the next recomposition.
    if (showUpdateLog) {
        UpdateLogDialog(onDismiss = { showUpdateLog = false })
    }
}

/**
 * 更新日志，新版本在前
 */
@Composable
private fun UpdateLogDialog(onDismiss: () -> Unit) {
    // Tapping outside and pressing the 关闭 button both go to the same onDismiss, so the dialog has
    // a single way to close.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("更新日志") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The list is capped at 480 dp, so a long changelog scrolls inside the dialog
                // instead of stretching it. Entries appear in the same order as these item calls.
                item { VersionItemV109() }
                item { VersionItemV108() }
                item { VersionItemV107() }
                item { VersionItemV106() }
                item { VersionItemV105() }
                item { VersionItemV104() }
                item { VersionItemV103() }
                item { VersionItemV102() }
                item { VersionItemV101() }
                item { VersionItemV100() }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    )
}

/**
 * 一个版本的更新内容，点击展开。每行以 [+] 新增、[*] 优化、[-] 移除开头。
 */
@Composable
fun ExpandableVersionItem(version: String, changeItems: List<String>) {
    // The parsing is remembered with changeItems as its key. It reruns only when a list that is
    // not equal to the previous one is passed, not on every recomposition or expand.
    val items = remember(changeItems) {
        // Each line is classified by its prefix. "[+]" gives ADD and "[-]" gives REMOVE. Anything
        // else, including "[*]" and lines with no prefix at all, falls through to OPTIMIZE.
        changeItems.map { line ->
            val type = when {
                line.startsWith("[+]") -> UpdateLogType.ADD
                line.startsWith("[-]") -> UpdateLogType.REMOVE
                else -> UpdateLogType.OPTIMIZE
            }
            // The shown text is whatever follows the first "]", trimmed. For example, "[+] 歌单导入"
            // becomes ADD with the text "歌单导入", while a line with no "]" keeps its whole text.
            UpdateLogItemData(type, line.substringAfter("]").trim())
        }
    }
    ExpandableSection(title = version, icon = null) {
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each entry becomes one row: a bold colored label first (primary for 新增, tertiary for
            // 优化, error for 移除), then 8 dp of space, then the content text.
            items.forEach { item ->
                val (label, color) = when (item.type) {
                    UpdateLogType.ADD -> "新增" to MaterialTheme.colorScheme.primary
                    UpdateLogType.OPTIMIZE -> "优化" to MaterialTheme.colorScheme.tertiary
                    UpdateLogType.REMOVE -> "移除" to MaterialTheme.colorScheme.error
                }
                Row {
                    Text(label, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(8.dp))
                    Text(item.content, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * 关于页面的一段说明：标题加正文
 */
@Composable
private fun AboutSection(title: String, text: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Each of these objects defines a composable operator invoke, so a caller can write
 * AboutIntroItem() and get one AboutSection card with fixed text.
 */
object AboutIntroItem {
    @Composable
    operator fun invoke() {
        AboutSection("应用简介", "LanlaVia 是一款简洁的音乐播放器，支持多音源搜索、在线播放、歌词显示、歌单管理和歌曲下载。")
    }
}

object AboutMusicItem {
    @Composable
    operator fun invoke() {
        // The bullet points are joined with \n inside a single string, so the body Text shows them
        // as separate lines within one card.
        AboutSection(
            "音乐与歌单",
            "• 搜索网易云音乐、QQ音乐、酷我音乐的歌曲\n• 浏览排行榜，一键播放\n• 本地歌单与收藏，支持导入网易云歌单\n• 多种音质下载，自动写入歌词和封面"
        )
    }
}

object AboutPlaybackItem {
    @Composable
    operator fun invoke() {
        AboutSection(
            "播放体验",
            "• 淡入淡出与音频焦点管理\n• 多种播放模式与定时关闭\n• 断点续播：重新打开后恢复播放列表和进度\n• 滚动歌词，可开关歌词模糊效果"
        )
    }
}

object AboutDataItem {
    @Composable
    operator fun invoke() {
        AboutSection(
            "数据与账号",
            "• 登录后可将歌单备份到云端，并在其他设备恢复\n• 修复旧版本数据，管理缓存和下载"
        )
    }
}

object AboutTechItem {
    @Composable
    operator fun invoke() {
        AboutSection("技术实现", "Kotlin · Jetpack Compose · Material 3 · ExoPlayer · Room · Retrofit")
    }
}

object AboutFeedbackItem {
    @Composable
    operator fun invoke() {
        AboutSection("反馈与支持", "欢迎加入QQ群交流反馈，也可以通过赞赏支持开发者。")
    }
}

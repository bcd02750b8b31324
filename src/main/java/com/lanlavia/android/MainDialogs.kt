/*
 * Holds two alert dialogs shown over the main screen, and each one closes only through the
 * caller's onDismiss callback. The version dialog can hand the download address to another app.
 * The notice dialog reports that it was read through onViewed just before it closes.
 */
package com.lanlavia.android

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.lanlavia.android.data.model.NoticeInfo
import com.lanlavia.android.data.model.VersionInfo

/**
 * 版本更新对话框：显示最新版本及更新内容，可前往下载
 */
@Composable
fun VersionUpdateDialog(
    versionInfo: VersionInfo,
    onDismiss: () -> Unit
) {
    // The context is captured during composition because the click lambda below runs outside
    // composition and still needs it to start an activity.
    val context = LocalContext.current
    // A null latestContent shows as an empty body. On confirm, a null latestUrl opens nothing, but
    // the dialog still closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发现新版本 ${versionInfo.latest}") },
        text = { Text(versionInfo.latestContent ?: "") },
        confirmButton = {
            TextButton(onClick = {
                versionInfo.latestUrl?.let { url ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                onDismiss()
            }) { Text("前往下载") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("稍后再说") }
        }
    )
}

/**
 * 公告对话框：确认后记为已读，同一公告不再显示
 */
@Composable
fun NoticeDialog(
    noticeInfo: NoticeInfo,
    onDismiss: () -> Unit,
    onViewed: () -> Unit
) {
    // Only the confirm button calls onViewed. Closing by tapping outside or pressing back goes
    // through onDismiss alone, so the notice is not marked as read.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("公告") },
        text = { Text(noticeInfo.content) },
        confirmButton = {
            TextButton(onClick = {
                onViewed()
                onDismiss()
            }) { Text("我知道了") }
        }
    )
}

/*
 * Shows the download manager. It reads two download lists and two message streams from a
 * DownloadViewModel built with the application context, then renders everything in one LazyColumn.
 * Active tasks come first under their own heading, followed by completed songs with a count. Only
 * completed rows get a delete button, and it calls deleteDownload with the song id. Messages are
 * shown as toasts and then cleared through the view model. DownloadItem turns the stored status
 * string into a label and adds progress or error details depending on the status.
 */
package com.lanlavia.android.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavia.android.data.database.entity.DownloadEntity
import com.lanlavia.android.data.model.DownloadStatus
import com.lanlavia.android.viewmodel.DownloadViewModel

/**
 * 下载管理：进行中（含失败）的任务及进度，已下载的歌曲可删除
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(navController: NavController) {
    val context = LocalContext.current
    // The factory receives context.applicationContext. viewModel returns the instance already
    // stored for the current owner if there is one, so the factory is only used the first time.
    val downloadViewModel = viewModel<DownloadViewModel>(factory = DownloadViewModel.Factory(context.applicationContext))
    // Both lists start empty until their flows emit, so the "暂无下载" hint can appear briefly before
    // the first data arrives.
    val activeDownloads by downloadViewModel.activeDownloads.collectAsState(initial = emptyList())
    val completedDownloads by downloadViewModel.completedDownloads.collectAsState(initial = emptyList())
    // The messages are collected without an initial value. A null value means there is nothing to
    // show.
    val successMessage by downloadViewModel.successMessage.collectAsState()
    val errorMessage by downloadViewModel.errorMessage.collectAsState()

    // The effect restarts whenever either message changes. Each non-null message is shown as a
    // toast and then cleared through the view model. If both are set at the same moment, the
    // success toast is shown before the error toast.
    LaunchedEffect(successMessage, errorMessage) {
        successMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); downloadViewModel.clearSuccessMessage() }
        errorMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); downloadViewModel.clearErrorMessage() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("下载管理") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The empty hint appears only when both lists are empty. Each heading appears only
            // when its own list has rows.
            if (activeDownloads.isEmpty() && completedDownloads.isEmpty()) {
                item { Text("暂无下载", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            if (activeDownloads.isNotEmpty()) {
                item { Text("下载任务", style = MaterialTheme.typography.titleMedium) }
            }
            // Active rows pass onDelete = null, which hides the delete button. In-progress and
            // failed tasks therefore cannot be removed from this screen.
            items(activeDownloads) { download -> DownloadItem(download, onDelete = null) }
            if (completedDownloads.isNotEmpty()) {
                // The heading includes the number of completed rows, for example 已下载 (3) for three
                // finished songs.
                item { Text("已下载 (${completedDownloads.size})", style = MaterialTheme.typography.titleMedium) }
            }
            // Each delete call identifies its row only by download.songId.
            items(completedDownloads) { download ->
                DownloadItem(download, onDelete = { downloadViewModel.deleteDownload(download.songId) })
            }
        }
    }
}

/**
 * Draws one download card, and onDelete decides whether a delete button is shown. If the stored
 * status matches no DownloadStatus name, the raw string is shown as the label instead.
 */
@Composable
private fun DownloadItem(download: DownloadEntity, onDelete: (() -> Unit)?) {
    // 状态以 DownloadStatus 的名称存储，界面显示其中文标签
    val label = DownloadStatus.entries.find { it.name == download.status }?.label ?: download.status
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text column takes weight 1f, so it fills the row and the delete icon keeps its
            // size at the end. Long names and artist lines are cut to one line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(download.songName, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "${download.artist} · $label",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Extra details depend on the status. Only DOWNLOADING adds a progress bar and a
                // percent, and only FAILED adds the error text, which is empty when errorMessage
                // is null. Every other status adds nothing.
                when (download.status) {
                    DownloadStatus.DOWNLOADING.name -> {
                        // progress is stored as a percentage, so it is divided by 100f to get the
                        // 0..1 range the indicator expects; for example, 45 becomes 0.45.
                        LinearProgressIndicator(
                            progress = { download.progress / 100f },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                        )
                        Text("${download.progress}%", style = MaterialTheme.typography.bodySmall)
                    }
                    DownloadStatus.FAILED.name -> Text(
                        download.errorMessage ?: "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
            // The delete icon is drawn only for completed rows, the only ones that pass a non-null
            // callback.
            if (onDelete != null) {
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = "删除")
                }
            }
        }
    }
}

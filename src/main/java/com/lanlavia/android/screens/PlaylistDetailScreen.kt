package com.lanlavia.android.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavia.android.components.UpdateNeteasePlaylistDialog
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.model.toSong
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.preferences.AudioQualityPreferences
import com.lanlavia.android.download.DownloadManager
import com.lanlavia.android.download.runBatchDownload
import com.lanlavia.android.viewmodel.DownloadViewModel
import com.lanlavia.android.viewmodel.PlayerViewModel
import com.lanlavia.android.viewmodel.PlaylistViewModel
import kotlinx.coroutines.launch

// 每页显示的歌曲数
private const val PAGE_SIZE = 100

// 一次最多放入播放列表的歌曲数
private const val MAX_PLAYLIST_SIZE = 500

/**
 * 歌单详情页：歌单信息与菜单、歌曲筛选、分页列表，以及菜单和歌曲操作用到的各个弹窗
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(playlistId: Long, navController: NavController) {
    val context = LocalContext.current
    val playlistViewModel: PlaylistViewModel = viewModel()
    val playerViewModel: PlayerViewModel = viewModel()
    val downloadViewModel = viewModel<DownloadViewModel>(factory = DownloadViewModel.Factory(context.applicationContext))
    val currentAudioQuality = remember { AudioQualityPreferences(context).audioQuality }
        .collectAsState(initial = AudioQuality.Q320K)
    val playlist by playlistViewModel.currentPlaylist.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    val showMenu = remember { mutableStateOf(false) }
    val playRangeStart = remember { mutableStateOf("") }
    val playRangeEnd = remember { mutableStateOf("") }
    val showPlayAllWarning = remember { mutableStateOf(false) }
    val showBatchDownloadDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val pendingPlayAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val showPlaySingleWarning = remember { mutableStateOf(false) }
    val currentPage = remember { mutableStateOf(1) }
    var filterText by remember { mutableStateOf("") }
    var deleted by remember { mutableStateOf(false) }

    LaunchedEffect(playlistId) { playlistViewModel.loadPlaylist(playlistId) }
    // 删除后等数据库里的歌单消失再返回，避免页面先销毁而取消删除
    LaunchedEffect(deleted, playlist) {
        if (deleted && playlist == null) navController.popBackStack()
    }
    val downloadSuccess by downloadViewModel.successMessage.collectAsState()
    val downloadError by downloadViewModel.errorMessage.collectAsState()
    LaunchedEffect(downloadSuccess, downloadError) {
        (downloadSuccess ?: downloadError)?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        downloadViewModel.clearSuccessMessage()
        downloadViewModel.clearErrorMessage()
    }

    val current = playlist
    val allSongs = remember(current) { current?.sortedSongs?.map { it.toSong() } ?: emptyList() }
    val filteredSongs = remember(allSongs, filterText) {
        if (filterText.isBlank()) allSongs else allSongs.filter {
            it.name.contains(filterText, true) || it.artist.contains(filterText, true) || it.album.contains(filterText, true)
        }
    }
    val totalPages = maxOf(1, (filteredSongs.size + PAGE_SIZE - 1) / PAGE_SIZE)
    val safeCurrentPage = currentPage.value.coerceIn(1, totalPages)
    val startIndex = (safeCurrentPage - 1) * PAGE_SIZE
    val pageSongs = filteredSongs.subList(startIndex, minOf(startIndex + PAGE_SIZE, filteredSongs.size))
    LaunchedEffect(safeCurrentPage) { scrollListToTop(listState) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current?.playlist?.name.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    if (current != null) {
                        Box {
                            IconButton(onClick = { showMenu.value = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "更多")
                            }
                            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                                PlaylistDetailMenuContent(
                                    current, playerViewModel, MAX_PLAYLIST_SIZE, showMenu, playRangeStart, playRangeEnd,
                                    showPlayAllWarning, currentAudioQuality, showBatchDownloadDialog, showEditDialog,
                                    showUpdateDialog, showDeleteDialog
                                )
                            }
                        }
                    }
                }
            )
        }
    ) { padding ->
        if (current == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(padding)) {
                item {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (current.playlist.description.isNotBlank()) {
                            Text(current.playlist.description, style = MaterialTheme.typography.bodyMedium)
                        }
                        Text(
                            "共 ${current.songs.size} 首歌曲",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Bold
                        )
                        OutlinedTextField(
                            value = filterText,
                            onValueChange = {
                                filterText = it
                                currentPage.value = 1
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("筛选歌曲") },
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                            singleLine = true
                        )
                    }
                }
                items(pageSongs.size, key = { pageSongs[it].id }) { index ->
                    PlaylistSongItemContent(
                        index, pageSongs, startIndex, filteredSongs, playerViewModel, playlistViewModel, current,
                        downloadViewModel, MAX_PLAYLIST_SIZE, pendingPlayAction, showPlaySingleWarning, currentAudioQuality
                    )
                }
                if (totalPages > 1) {
                    item { PlaylistPagerControls(safeCurrentPage, scope, listState, totalPages, currentPage) }
                }
            }
        }
    }

    if (current == null) return

    if (showPlayAllWarning.value) {
        PlayRangeDialog(allSongs, playRangeStart, playRangeEnd, playerViewModel) { showPlayAllWarning.value = false }
    }
    if (showPlaySingleWarning.value) {
        AlertDialog(
            onDismissRequest = { showPlaySingleWarning.value = false },
            title = { Text("歌曲过多") },
            text = { Text("歌单超过 $MAX_PLAYLIST_SIZE 首，将只播放所选歌曲前后各 250 首") },
            confirmButton = {
                TextButton(onClick = {
                    pendingPlayAction.value?.invoke()
                    pendingPlayAction.value = null
                    showPlaySingleWarning.value = false
                }) { Text("播放") }
            },
            dismissButton = { TextButton(onClick = { showPlaySingleWarning.value = false }) { Text("取消") } }
        )
    }
    if (showBatchDownloadDialog.value) {
        BatchDownloadDialog(allSongs, currentAudioQuality.value) { showBatchDownloadDialog.value = false }
    }
    if (showEditDialog.value) {
        PlaylistInfoDialog(
            title = "编辑歌单",
            initialName = current.playlist.name,
            initialDescription = current.playlist.description,
            confirmText = "保存",
            onDismiss = { showEditDialog.value = false },
            onConfirm = { name, description ->
                playlistViewModel.updatePlaylist(playlistId, name, description)
                showEditDialog.value = false
            }
        )
    }
    if (showUpdateDialog.value) {
        UpdateNeteasePlaylistDialog(
            initialInput = current.playlist.neteasePlaylistUrl,
            onDismiss = { showUpdateDialog.value = false },
            onUpdateSuccess = { url, songs, overwrite ->
                playlistViewModel.updatePlaylistFromNetease(playlistId, url, songs, overwrite)
            }
        )
    }
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("删除歌单") },
            text = { Text("确定要删除歌单「${current.playlist.name}」吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = false
                    deleted = true
                    playlistViewModel.deletePlaylist(playlistId)
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("取消") } }
        )
    }
}

/**
 * 歌曲数超过上限时选择播放范围（从 1 开始，含两端，最多 MAX_PLAYLIST_SIZE 首）
 */
@Composable
private fun PlayRangeDialog(
    songs: List<Song>,
    playRangeStart: MutableState<String>,
    playRangeEnd: MutableState<String>,
    playerViewModel: PlayerViewModel,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择播放范围") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("歌单共 ${songs.size} 首歌曲，一次最多播放 $MAX_PLAYLIST_SIZE 首")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = playRangeStart.value,
                        onValueChange = { playRangeStart.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("从第几首") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = playRangeEnd.value,
                        onValueChange = { playRangeEnd.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("到第几首") },
                        singleLine = true
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val start = (playRangeStart.value.toIntOrNull() ?: 1).coerceIn(1, songs.size)
                val end = (playRangeEnd.value.toIntOrNull() ?: songs.size)
                    .coerceIn(start, minOf(songs.size, start + MAX_PLAYLIST_SIZE - 1))
                playerViewModel.playSongs(songs.subList(start - 1, end))
                onDismiss()
            }) { Text("播放") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * 批量下载：确认后以当前音质下载全部歌曲，显示进度，结束后显示成功和失败数
 */
@Composable
private fun BatchDownloadDialog(songs: List<Song>, quality: AudioQuality, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress by DownloadManager.batchDownloadProgress.collectAsState()
    var started by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    val running = started && result == null

    AlertDialog(
        onDismissRequest = { if (!running) onDismiss() },
        title = { Text("批量下载") },
        text = {
            val current = progress
            when {
                result != null -> Text(result.orEmpty())
                running && current != null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val done = current.completed + current.failed
                    LinearProgressIndicator(
                        progress = { if (current.total > 0) done / current.total.toFloat() else 0f },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text("正在下载 $done / ${current.total}")
                }
                else -> Text("将以 ${quality.label} 下载 ${songs.size} 首歌曲")
            }
        },
        confirmButton = {
            TextButton(
                enabled = !running,
                onClick = {
                    if (started) {
                        onDismiss()
                    } else {
                        started = true
                        scope.launch {
                            result = runBatchDownload(songs, 3, context.applicationContext, quality).fold(
                                { "下载完成：成功 ${it.completed} 首，失败 ${it.failed} 首" },
                                { "下载失败：${it.message}" }
                            )
                        }
                    }
                }
            ) { Text(if (started) "确定" else "开始下载") }
        },
        dismissButton = {
            if (!started) TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

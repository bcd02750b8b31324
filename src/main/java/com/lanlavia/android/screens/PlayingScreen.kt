package com.lanlavia.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanlavia.android.viewmodel.PlayerViewModel
import kotlinx.coroutines.launch

private const val PAGE_SIZE = 50

/**
 * 播放列表页：当前队列分页显示（每页 50 首），点击播放，可移除单首或清空
 */
@Composable
fun PlayingScreen() {
    val playerViewModel: PlayerViewModel = viewModel()
    val playlist by playerViewModel.playlist.collectAsState()
    val currentIndex by playerViewModel.currentIndex.collectAsState()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val currentPage = remember { mutableStateOf(1) }

    val totalPages = ((playlist.size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
    // 移除歌曲后页数可能变少，页码不超过总页数
    val safeCurrentPage = currentPage.value.coerceIn(1, totalPages)
    val startIndex = (safeCurrentPage - 1) * PAGE_SIZE
    val pageSongs = playlist.subList(startIndex.coerceAtMost(playlist.size), (startIndex + PAGE_SIZE).coerceAtMost(playlist.size))

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "播放列表 (${playlist.size})",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { coroutineScope.launch { scrollListToTopAlt(listState) } }) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "回到顶部")
            }
            TextButton(onClick = { playerViewModel.clearPlaylist() }, enabled = playlist.isNotEmpty()) {
                Text("清空")
            }
        }

        if (playlist.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "播放列表为空",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            itemsIndexed(pageSongs) { index, song ->
                // 歌曲在整个队列中的位置
                val originalIndex = startIndex + index
                val isCurrent = originalIndex == currentIndex
                val onPlay = remember(playerViewModel, originalIndex) { SeekToSongAction(playerViewModel, originalIndex) }
                val onRemove = remember(playerViewModel, originalIndex) { RemoveFromPlaylistAction(playerViewModel, originalIndex) }
                ListItem(
                    headlineContent = {
                        Text(
                            text = song.name,
                            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    supportingContent = { Text(song.artist, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    leadingContent = {
                        if (isCurrent) {
                            Icon(Icons.Default.GraphicEq, contentDescription = "正在播放", tint = MaterialTheme.colorScheme.primary)
                        } else {
                            Text("${originalIndex + 1}", style = MaterialTheme.typography.bodyMedium)
                        }
                    },
                    trailingContent = {
                        IconButton(onClick = onRemove) {
                            Icon(Icons.Default.Close, contentDescription = "移除")
                        }
                    },
                    modifier = Modifier.clickable(onClick = onPlay)
                )
            }
            if (totalPages > 1) {
                item {
                    with(PageControlsItem(safeCurrentPage, coroutineScope, listState, totalPages, currentPage)) { Content() }
                }
            }
        }
    }
}

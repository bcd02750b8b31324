/*
 * Loads one chart's songs from the music API for each source/id pair and shows them as a numbered
 * list under a top bar with a back button. The song list, a loading flag and an error text are
 * remembered local state. The LaunchedEffect fills them, and the when block uses them to choose a
 * spinner, the error text or the list. Tapping a row passes the whole list and that row's index to
 * PlayerViewModel.playSongs, so playback starts at the tapped song within the full chart.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavia.android.data.api.RetrofitClient
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.viewmodel.PlayerViewModel

/**
 * 排行榜详情页：榜单全部歌曲，点哪首就从哪首开始播放整个榜单
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToplistDetailScreen(source: String, id: String, name: String, navController: NavController) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, not a new one
    // for each recomposition.
    val playerViewModel: PlayerViewModel = viewModel()
    var songs by remember { mutableStateOf<List<Song>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on source and id: a new pair cancels the running load and starts again. isLoading,
    // songs and error are not reset before that restart.
    LaunchedEffect(source, id) {
        try {
            val response = RetrofitClient.musicApiService.getToplist(source, id)
            val list = response.data?.list
            // Success needs both code 200 and a non-null list, and an empty list still counts as
            // success. Each song is copied with platform set to source, so every row carries the
            // chart's source.
            if (response.code == 200 && list != null) {
                songs = list.map { it.copy(platform = source) }
            } else {
                error = "加载失败: ${response.message}"
            }
        } catch (e: Exception) {
            // Any thrown exception becomes the error text instead of escaping the effect.
            error = "加载失败: ${e.message}"
        } finally {
            // This runs on success, failure and exception alike, so the spinner goes away once the
            // request returns or throws.
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center
        ) {
            // isLoading is checked before error, so the list shows only when loading is over and
            // no error was set.
            when {
                isLoading -> CircularProgressIndicator()
                // error is a delegated var and cannot be smart-cast, so orEmpty supplies a
                // non-null String.
                error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // index is zero-based. The first row shows 1 and calls playSongs(songs, 0).
                    itemsIndexed(songs) { index, song ->
                        ToplistSongItem(index, song) { playerViewModel.playSongs(songs, index) }
                    }
                }
            }
        }
    }
}

// 榜单中的一首歌：名次、歌名、歌手
@Composable
internal fun ToplistSongItem(index: Int, song: Song, onClick: () -> Unit) {
    // The whole row is clickable, and name and artist are each clipped to one line with an
    // ellipsis.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { Text("${index + 1}", style = MaterialTheme.typography.titleMedium) },
        headlineContent = { Text(song.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Text(song.artist, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    )
}

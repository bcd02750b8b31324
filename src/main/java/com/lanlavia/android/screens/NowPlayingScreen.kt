/*
 * Drives the full player page from three view models: PlayerViewModel for playback state and
 * controls, PlaylistViewModel for the favorites playlist, and DownloadViewModel for downloads. It
 * also reads the stored audio quality preference. Every value is collected as Compose state, so
 * the page recomposes as playback moves forward. When no song is current, it shows a placeholder
 * and returns early. Otherwise it lays out the cover, titles, an action row, an optional sleep
 * timer line, a seek slider that calls seekTo only when released, and the transport buttons. Two
 * local flags open the sleep timer dialog and the lyrics sheet.
 */
package com.lanlavia.android.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanlavia.android.components.AlbumCoverImage
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.preferences.AudioQualityPreferences
import com.lanlavia.android.viewmodel.DownloadViewModel
import com.lanlavia.android.viewmodel.PlayerViewModel
import com.lanlavia.android.viewmodel.PlaylistViewModel

/**
 * 播放页：封面、歌曲信息、进度条、播放控制、播放模式、收藏、下载、定时关闭和歌词
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NowPlayingScreen() {
    val context = LocalContext.current
    // viewModel() without a key returns the instance stored for the current ViewModelStoreOwner,
    // so any other composable under the same owner gets the same PlayerViewModel.
    val playerViewModel: PlayerViewModel = viewModel()
    val playlistViewModel: PlaylistViewModel = viewModel()
    val downloadViewModel = viewModel<DownloadViewModel>(factory = DownloadViewModel.Factory(context.applicationContext))
    val audioQualityPreferences = remember { AudioQualityPreferences(context) }
    // Until the preference flow emits, Q320K is used. A download started during that window uses
    // Q320K.
    val audioQuality by audioQualityPreferences.audioQuality.collectAsState(initial = AudioQuality.Q320K)

    val currentSong by playerViewModel.currentSong.collectAsState()
    val isPlaying by playerViewModel.isPlaying.collectAsState()
    val currentPosition by playerViewModel.currentPosition.collectAsState()
    val duration by playerViewModel.duration.collectAsState()
    val playMode by playerViewModel.playMode.collectAsState()
    val sleepTimerRemaining by playerViewModel.sleepTimerRemaining.collectAsState()
    // This value is null until the favorites playlist exists, and the favorite button stays
    // disabled while it is null.
    val favoritePlaylistId by playlistViewModel.favoritePlaylistId.collectAsState()
    val successMessage by downloadViewModel.successMessage.collectAsState()
    val errorMessage by downloadViewModel.errorMessage.collectAsState()

    var showLyrics by remember { mutableStateOf(false) }
    var showSleepTimerDialog by remember { mutableStateOf(false) }
    // 拖动进度条时的位置，松手后才跳转
    var dragPosition by remember { mutableStateOf<Float?>(null) }

    // Same toast-then-clear handling as the downloads screen, applied to this screen's
    // DownloadViewModel instance.
    LaunchedEffect(successMessage, errorMessage) {
        successMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); downloadViewModel.clearSuccessMessage() }
        errorMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); downloadViewModel.clearErrorMessage() }
    }

    val song = currentSong
    // This is an early return. Nothing below it, including the favorite state and both dialogs, is
    // composed while no song is current.
    if (song == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "暂无播放歌曲",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }

    // 收藏歌单初始化完成后再查询，否则总是 false
    var isFavorite by remember(song.id) { mutableStateOf(false) }
    // isFavorite starts as false for each new song id, and this effect then fills in the real
    // value. It reruns when either the song or the favorites playlist id changes.
    LaunchedEffect(song.id, favoritePlaylistId) {
        isFavorite = playlistViewModel.isSongInFavorites(song.id)
    }

    // SpaceEvenly spreads the cover, titles, action row, slider and controls evenly across the
    // available height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly
    ) {
        // 点击封面打开歌词；封面占用剩余空间，小屏上随之缩小
        AlbumCoverImage(
            imageUrl = song.pic,
            contentDescription = "专辑封面",
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .wrapContentWidth()
                .weight(1f, fill = false)
                .aspectRatio(1f)
                .clip(RoundedCornerShape(16.dp))
                .clickable { showLyrics = true }
        )

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = song.name,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = song.artist,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tap moves the view model to the next play mode. The label always shows the
            // current mode's displayName.
            TextButton(onClick = { playerViewModel.togglePlayMode() }) {
                Text(playMode.displayName)
            }
            // The icon flips as soon as it is tapped, without waiting for the add or remove call
            // to finish. If the favorite state is queried again (for a new song or a changed
            // playlist id), the effect above overwrites it with the stored value.
            IconButton(
                onClick = {
                    if (isFavorite) playlistViewModel.removeFromFavorites(song.id) else playlistViewModel.addToFavorites(song)
                    isFavorite = !isFavorite
                },
                enabled = favoritePlaylistId != null
            ) {
                Icon(
                    imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (isFavorite) "取消收藏" else "收藏",
                    tint = if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                )
            }
            // The download uses the current song and the current quality preference. Its success
            // or failure message comes back through the message flows shown as toasts above.
            IconButton(onClick = { downloadViewModel.startDownload(song, audioQuality) }) {
                Icon(Icons.Default.Download, contentDescription = "下载")
            }
            IconButton(onClick = { showSleepTimerDialog = true }) {
                Icon(Icons.Default.Timer, contentDescription = "定时关闭")
            }
            IconButton(onClick = { showLyrics = true }) {
                Icon(Icons.Default.Lyrics, contentDescription = "歌词")
            }
        }

        // The remaining-time line appears only while the timer value is above zero. A value of 0
        // or less hides it.
        if (sleepTimerRemaining > 0) {
            Text(
                text = "${playerViewModel.formatTimerTime(sleepTimerRemaining)} 后停止播放",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            // While the user drags, the slider shows dragPosition. Otherwise it shows
            // currentPosition clamped to duration; for example, a position of 185000 with a
            // duration of 180000 shows 180000. The range upper bound is at least 1, so a duration
            // of 0 gives 0..1 instead of an empty range.
            Slider(
                value = dragPosition ?: currentPosition.toFloat().coerceAtMost(duration.toFloat()),
                onValueChange = { dragPosition = it },
                onValueChangeFinished = {
                    dragPosition?.let { playerViewModel.seekTo(it.toLong()) }
                    dragPosition = null
                },
                valueRange = 0f..duration.coerceAtLeast(1L).toFloat()
            )
            Row(modifier = Modifier.fillMaxWidth()) {
                // The left label follows the drag as well, so the target time is visible before
                // release. The right label always shows the full duration.
                Text(
                    text = playerViewModel.formatTime(dragPosition?.toLong() ?: currentPosition),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = playerViewModel.formatTime(duration),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { playerViewModel.previous() }) {
                Icon(Icons.Default.SkipPrevious, contentDescription = "上一首", modifier = Modifier.size(36.dp))
            }
            // A single call toggles playback. The icon and its description follow isPlaying as
            // collected from the view model.
            FilledIconButton(onClick = { playerViewModel.playPause() }, modifier = Modifier.size(64.dp)) {
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    modifier = Modifier.size(36.dp)
                )
            }
            IconButton(onClick = { playerViewModel.next() }) {
                Icon(Icons.Default.SkipNext, contentDescription = "下一首", modifier = Modifier.size(36.dp))
            }
        }
    }

    // The dialog learns whether a timer is running from the remaining time, passes the chosen
    // value to setSleepTimer, and closes only through onDismiss clearing the flag.
    if (showSleepTimerDialog) {
        SleepTimerDialog(
            isTimerActive = sleepTimerRemaining > 0,
            onSetTimer = { playerViewModel.setSleepTimer(it) },
            onCancelTimer = { playerViewModel.cancelSleepTimer() },
            onDismiss = { showSleepTimerDialog = false }
        )
    }

    // 歌词以全屏底部面板展示，下滑或返回键关闭
    if (showLyrics) {
        // skipPartiallyExpanded makes the sheet open fully in one step. The sheet's own dismiss
        // and LyricsScreen's onDismiss both clear the same flag.
        ModalBottomSheet(
            onDismissRequest = { showLyrics = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            dragHandle = null
        ) {
            // LyricsScreen receives this screen's PlayerViewModel instance directly.
            LyricsScreen(onDismiss = { showLyrics = false }, playerViewModel = playerViewModel)
        }
    }
}

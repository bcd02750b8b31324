/*
 * Builds the five entries of a song row's dropdown menu, each tied to one of the callbacks passed
 * to the constructor. A caller keeps the instance and invokes it inside a menu's column content.
 * Opening and closing the menu is shared through showMenu: each entry runs its callback first and
 * then writes false, so the menu's host can react to that.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlavia.android.data.preferences.AudioQuality

/**
 * Items of a song row's dropdown menu; every item runs its action and then closes the menu.
 */
internal class SongItemMenuContent(
    private val onPlay: () -> Unit,
    private val onAddNext: () -> Unit,
    private val onAddToPlaylist: () -> Unit,
    private val onAddToFavorite: () -> Unit,
    private val onDownload: () -> Unit,
    private val showMenu: MutableState<Boolean>,
    private val currentAudioQuality: AudioQuality
) {
    /**
     * As an operator, a caller can write the instance like a call, passing the menu's ColumnScope.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Keying remember on onPlay reuses the same click lambda across recompositions until a
        // different onPlay is passed in.
        DropdownMenuItem(
            text = { Text("播放") },
            onClick = remember(onPlay) { { onPlay(); showMenu.value = false } },
            leadingIcon = { Icon(Icons.Default.PlayArrow, contentDescription = null) }
        )
        // Plays the song next, with the same close-after-callback order as the play entry.
        DropdownMenuItem(
            text = { Text("下一首播放") },
            onClick = remember(onAddNext) { { onAddNext(); showMenu.value = false } },
            leadingIcon = { Icon(Icons.Default.SkipNext, contentDescription = null) }
        )
        // Adds the song to a playlist.
        DropdownMenuItem(
            text = { Text("添加到歌单") },
            onClick = remember(onAddToPlaylist) { { onAddToPlaylist(); showMenu.value = false } },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = null) }
        )
        // Adds the song to favorites.
        DropdownMenuItem(
            text = { Text("收藏") },
            onClick = remember(onAddToFavorite) { { onAddToFavorite(); showMenu.value = false } },
            leadingIcon = { Icon(Icons.Default.Favorite, contentDescription = null) }
        )
        // The download entry's label comes from SongItemQualityLabel with currentAudioQuality, so
        // its text follows the quality given at construction.
        DropdownMenuItem(
            text = { SongItemQualityLabel(currentAudioQuality) },
            onClick = remember(onDownload) { { onDownload(); showMenu.value = false } },
            leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) }
        )
    }
}

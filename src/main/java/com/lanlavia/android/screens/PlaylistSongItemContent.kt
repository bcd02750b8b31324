/*
 * Builds one row of the paged song list. It takes the song at index from the page slice items and
 * turns that page-local index into the song's position in the whole filtered list. It then hands
 * three remembered callbacks to PlaylistSongItemDetail: play from here, play this song alone, and
 * remove it from the playlist. Play from here passes all of filteredSongs with that position to
 * playSongAction, so playback can run past the current page.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.lanlavia.android.data.model.PlaylistWithSongs
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.viewmodel.DownloadViewModel
import com.lanlavia.android.viewmodel.PlayerViewModel
import com.lanlavia.android.viewmodel.PlaylistViewModel

@Composable
internal fun LazyItemScope.PlaylistSongItemContent(
    index: Int,
    items: List<Song>,
    startIndex: Int,
    filteredSongs: List<Song>,
    playerViewModel: PlayerViewModel,
    playlistViewModel: PlaylistViewModel,
    playlist: PlaylistWithSongs,
    downloadViewModel: DownloadViewModel,
    maxPlaylistSize: Int,
    pendingPlayAction: MutableState<(() -> Unit)?>,
    showPlaySingleWarning: MutableState<Boolean>,
    currentAudioQuality: State<AudioQuality>
) {
    val song = items[index]
    // Position of the song within the whole filtered list, not just the current page
    val songIndex = startIndex + index
    // Number shown to the user, counted from 1: with startIndex 20 and index 4, songIndex is 24
    // and the row shows 25.
    val displayIndex = songIndex + 1
    val onPlay = remember(filteredSongs, playerViewModel, songIndex, maxPlaylistSize) {
        { playSongAction(
            songs = filteredSongs,
            startIndex = songIndex,
            playerViewModel = playerViewModel,
            maxPlaylistSize = maxPlaylistSize,
            pendingPlayAction = pendingPlayAction,
            showPlaySingleWarning = showPlaySingleWarning
        ) }
    }
    val onPlaySingle = remember(playerViewModel, song) {
        { playSingleSongAction(playerViewModel, song) }
    }
    // Remembered per playlist and song, so recomposition reuses the same removal handler.
    val onRemove = remember(playlistViewModel, playlist, song) { RemoveSongAction(playlistViewModel, playlist, song) }
    // Reading currentAudioQuality.value here makes the row recompose when the quality state
    // changes.
    PlaylistSongItemDetail(
        index = displayIndex,
        song = song,
        onPlay = onPlay,
        onPlaySingle = onPlaySingle,
        onRemove = onRemove,
        downloadViewModel = downloadViewModel,
        currentQuality = currentAudioQuality.value
    )
}

/*
 * A callable that, when invoked, removes one song from a playlist by passing the playlist id and
 * the song id to the playlist view model.
 */
package com.lanlavia.android.screens

import com.lanlavia.android.data.model.PlaylistWithSongs
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.viewmodel.PlaylistViewModel

internal class RemoveSongAction(
    private val playlistViewModel: PlaylistViewModel,
    private val playlist: PlaylistWithSongs,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        playlistViewModel.removeSongFromPlaylist(playlist.playlist.id, song.id)
    }
}

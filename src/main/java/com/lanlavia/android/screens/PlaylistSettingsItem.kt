/*
 * Renders the playlist settings section as a collapsible block inside a lazy list item. It holds
 * the scope, the song add position state and the preferences, and hands them to the nested song
 * add position control.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lanlavia.android.data.preferences.PlaylistPreferences
import com.lanlavia.android.data.preferences.SongAddPosition
import kotlinx.coroutines.CoroutineScope

class PlaylistSettingsItem(
    private val scope: CoroutineScope,
    private val songAddPosition: State<SongAddPosition>,
    private val playlistPreferences: PlaylistPreferences
) {
    @Composable
    fun LazyItemScope.Content() {
        ExpandableSection(
            "歌单设置",
            Icons.Default.QueueMusic
        ) {
            // The three constructor values are passed through unchanged, and this class adds only
            // the expandable wrapper.
            SongAddPositionSection(scope, songAddPosition, playlistPreferences)
        }
    }
}

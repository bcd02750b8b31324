/*
 * Shows one settings row that displays where new songs go in a playlist and flips that choice on
 * each tap. The new value is computed from the current songAddPosition inside a coroutine on the
 * caller's scope and passed to PlaylistPreferences.setSongAddPosition. The subtitle follows
 * songAddPosition, so it changes only once that State is updated.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

import com.lanlavia.android.data.preferences.PlaylistPreferences
import com.lanlavia.android.data.preferences.SongAddPosition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 歌曲添加位置设置区块
 */
@Composable
fun SongAddPositionSection(
    scope: CoroutineScope,
    songAddPosition: State<SongAddPosition>,
    playlistPreferences: PlaylistPreferences,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val subtitle = when (songAddPosition.value) {
            SongAddPosition.TOP -> "添加到顶部（默认）"
            SongAddPosition.BOTTOM -> "添加到底部"
        }
        SettingsItem(
            icon = Icons.Default.List,
            title = "歌曲添加位置",
            subtitle = subtitle,
            onClick = {
                scope.launch {
                    // TOP becomes BOTTOM and BOTTOM becomes TOP; a third SongAddPosition would
                    // need a branch here and in the subtitle when above, since both must be
                    // exhaustive.
                    val newValue = when (songAddPosition.value) {
                        SongAddPosition.TOP -> SongAddPosition.BOTTOM
                        SongAddPosition.BOTTOM -> SongAddPosition.TOP
                    }
                    playlistPreferences.setSongAddPosition(newValue)
                }
            },
        )
    }
}

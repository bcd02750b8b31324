/*
 * Renders a collapsible playback-settings group of three rows separated by dividers inset 16dp on
 * each side, all driven by state holders passed in at construction. The fade and audio-focus rows
 * read their Boolean states to pick a subtitle. On click, each builds a toggle action from its
 * matching preferences and state, then invokes it inside a coroutine launched on the shared scope.
 * The quality row writes no preferences and only sets the shared dialog flag to true.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanlavia.android.data.preferences.AudioFocusPreferences
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.preferences.FadePreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, since every subtitle is read from the injected State objects during
 * composition, so a change to any of them recomposes the section.
 */
class ProfileScreenPlaybackItem(
    private val scope: CoroutineScope,
    private val fadePreferences: FadePreferences,
    private val fadeEnabledState: State<Boolean>,
    private val audioFocusPreferences: AudioFocusPreferences,
    private val audioFocusEnabledState: State<Boolean>,
    private val audioQualityState: State<AudioQuality>,
    private val showAudioQualityDialogState: MutableState<Boolean>,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        ExpandableSection(
            title = "播放设置",
            icon = Icons.Default.PlayCircle
        ) {
            Column {
                // The click callback cannot suspend, so the suspending toggle runs in a coroutine
                // launched on scope.
                SettingsItem(
                    icon = Icons.Default.GraphicEq,
                    title = "淡入淡出效果",
                    subtitle = if (fadeEnabledState.value) "已启用" else "已关闭",
                    onClick = {
                        scope.launch { ToggleFadeAction(fadePreferences, fadeEnabledState)() }
                    }
                )

                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp)
                )

                // The subtitle states both modes: enabled pauses while other audio plays, and
                // disabled lets it play alongside other audio.
                SettingsItem(
                    icon = Icons.Default.VolumeUp,
                    title = "音频焦点管理",
                    subtitle = if (audioFocusEnabledState.value) "已启用（其他音频播放时暂停）" else "已关闭（可与其他音频同时播放）",
                    onClick = {
                        scope.launch { ToggleAudioFocusAction(audioFocusPreferences, audioFocusEnabledState)() }
                    }
                )

                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp)
                )

                // The subtitle is the current quality's label, and tapping only raises the dialog
                // flag.
                SettingsItem(
                    icon = Icons.Default.MusicNote,
                    title = "音质设置",
                    subtitle = audioQualityState.value.label,
                    onClick = { showAudioQualityDialogState.value = true }
                )
            }
        }
    }
}

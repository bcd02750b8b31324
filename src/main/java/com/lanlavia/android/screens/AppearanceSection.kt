/*
 * Renders an expandable display-settings block with two rows inside a lazy list item. The theme
 * row shows a label for currentTheme and, on tap, only sets showAppearanceDialog to true, so the
 * dialog and the theme change happen wherever that flag is observed. The blur row launches a
 * coroutine on the caller's scope that hands the preferences and current blur state to
 * toggleLyricsBlur. Both subtitles read State values, so they update only when the caller's states
 * change.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanlavia.android.data.preferences.LyricsPreferences
import com.lanlavia.android.data.preferences.ThemeMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 外观设置区域（主题 Appearance Section）
 *
 * 包含：
 * - 外观主题（浅色/深色/跟随系统）→ 弹出主题选择对话框
 * - 歌词模糊效果（启用/关闭）→ 切换 LyricsPreferences
 */
@Composable
fun LazyItemScope.AppearanceSection(
    scope: CoroutineScope,
    lyricsPreferences: LyricsPreferences,
    lyricsBlurEnabled: State<Boolean>,
    currentTheme: State<ThemeMode>,
    showAppearanceDialog: MutableState<Boolean>,
) {
    ExpandableSection(
        title = "显示设置",
        icon = Icons.Default.Visibility,
    ) {
        Column {
            // 外观（主题）
            val themeLabel = when (currentTheme.value) {
                // The when is used as a value, so it must cover every ThemeMode; a new mode needs
                // a label here or this file stops compiling.
                ThemeMode.SYSTEM -> "跟随系统"
                ThemeMode.LIGHT -> "浅色模式"
                ThemeMode.DARK -> "深色模式"
            }
            SettingsItem(
                icon = Icons.Default.Palette,
                title = "外观主题",
                subtitle = themeLabel,
                onClick = { showAppearanceDialog.value = true },
            )
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

            // 歌词模糊效果
            val blurSubtitle = if (lyricsBlurEnabled.value) "已启用" else "已关闭"
            SettingsItem(
                icon = Icons.Default.Lyrics,
                title = "歌词模糊效果",
                subtitle = blurSubtitle,
                onClick = {
                    scope.launch {
                        // Runs inside scope.launch, so the click handler returns at once and the
                        // subtitle changes only after lyricsBlurEnabled is updated.
                        toggleLyricsBlur(lyricsPreferences, lyricsBlurEnabled)
                    }
                },
            )
        }
    }
}

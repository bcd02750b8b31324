package com.lanlavia.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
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
     * Items render in the order called here: play, add next, add to playlist, favorite, download.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Keyed only on the callback, so the click lambda is rebuilt when onPlay changes; it keeps
        // the showMenu state it first captured. The action runs before the menu closes, so if it
        // throws, the menu stays open.
        DropdownMenuItem(
            text = `ComposableSingletons$SearchScreenKt`.INSTANCE.`getLambda_8$app_release`(),
            onClick = remember(onPlay) { { onPlay(); showMenu.value = false } },
            leadingIcon = `ComposableSingletons$SearchScreenKt`.INSTANCE.`getLambda_9$app_release`()
        )
        DropdownMenuItem(
            text = `ComposableSingletons$SearchScreenKt`.INSTANCE.`getLambda_10$app_release`(),
            onClick = remember(onAddNext) { { onAddNext(); showMenu.value = false } },
            leadingIcon = `ComposableSingletons$SearchScreenKt`.INSTANCE.`getLambda_11$app_release`()
        )
        DropdownMenuItem(
            text = `ComposableSingletons$SearchScreenKt`.INSTANCE.`getLambda_12$app_release`(),
            onClick = remember(onAddToPlaylist) { { onAddToPlaylist(); showMenu.value = false } },
            leadingIcon = `ComposableSingletons$SearchScreenKt`.INSTANCE.`getLambda_13$app_release`()
        )
        DropdownMenuItem(
            text = `ComposableSingletons$SearchScreenKt`.INSTANCE.`getLambda_14$app_release`(),
            onClick = remember(onAddToFavorite) { { onAddToFavorite(); showMenu.value = false } },
            leadingIcon = `ComposableSingletons$SearchScreenKt`.INSTANCE.`getLambda_15$app_release`()
        )
        // The label is built from currentAudioQuality on each recomposition, so it follows the
        // passed-in quality.
        DropdownMenuItem(
            text = { SongItemQualityLabel(currentAudioQuality) },
            onClick = remember(onDownload) { { onDownload(); showMenu.value = false } },
            leadingIcon = `ComposableSingletons$SearchScreenKt`.INSTANCE.`getLambda_16$app_release`()
        )
    }
}

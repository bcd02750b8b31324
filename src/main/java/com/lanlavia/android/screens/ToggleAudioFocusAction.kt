/*
 * Toggles the stored audio focus setting by writing the inverse of the state's current value, so
 * true is saved as false.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.State
import com.lanlavia.android.data.preferences.AudioFocusPreferences

class ToggleAudioFocusAction(
    private val audioFocusPreferences: AudioFocusPreferences,
    private val audioFocusEnabledState: State<Boolean>
) {
    suspend operator fun invoke() {
        val current = audioFocusEnabledState.value
        audioFocusPreferences.setAudioFocusEnabled(!current)
    }
}

/*
 * Flips the saved fade setting by reading the state's current value and storing its negation
 * through the preferences.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.State
import com.lanlavia.android.data.preferences.FadePreferences

class ToggleFadeAction(
    private val fadePreferences: FadePreferences,
    private val fadeEnabledState: State<Boolean>
) {
    suspend operator fun invoke() {
        val current = fadeEnabledState.value
        fadePreferences.setFadeEnabled(!current)
    }
}

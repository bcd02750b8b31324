/*
 * Flips lyrics blur by storing the opposite of the state's current value.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.State

import com.lanlavia.android.data.preferences.LyricsPreferences

suspend fun toggleLyricsBlur(preferences: LyricsPreferences, state: State<Boolean>) {
    preferences.setBlurEnabled(!state.value)
}

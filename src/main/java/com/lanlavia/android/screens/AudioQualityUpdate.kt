/*
 * Saves the chosen audio quality by passing it to the preferences store, suspending until
 * setAudioQuality returns.
 */
package com.lanlavia.android.screens

import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.preferences.AudioQualityPreferences

suspend fun applyAudioQuality(
    preferences: AudioQualityPreferences,
    quality: AudioQuality
) {
    preferences.setAudioQuality(quality)
}

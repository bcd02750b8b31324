package com.lanlavia.android.player

import com.lanlavia.android.data.preferences.AudioQuality
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun MusicPlayer.resolveAudioQuality(): AudioQuality {
    return audioQualityPreferences?.audioQuality?.firstOrNull() ?: AudioQuality.Q320K
}

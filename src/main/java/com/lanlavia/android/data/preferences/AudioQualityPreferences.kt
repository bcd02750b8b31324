/*
 * Persists the chosen audio quality as a string in its own preferences DataStore and exposes it as
 * a Flow. Reads turn the stored string back into an AudioQuality through AudioQuality.fromValue,
 * and writes store the enum's value string, so the two must stay in step.
 */
package com.lanlavia.android.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// DataStore扩展属性
private val Context.audioQualityDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "audio_quality"
)

/**
 * 音质偏好设置
 */
class AudioQualityPreferences(private val context: Context) {

    companion object {
        private val AUDIO_QUALITY_KEY = stringPreferencesKey("audio_quality")
    }

    /**
     * 获取当前音质设置
     */
    val audioQuality: Flow<AudioQuality> = context.audioQualityDataStore.data.map { preferences ->
        val value = preferences[AUDIO_QUALITY_KEY] ?: AudioQuality.Q320K.value
        // When the key is unset, Q320K's value is passed in, so before any write the flow emits
        // what fromValue returns for that string.
        AudioQuality.fromValue(value)
    }

    /**
     * 设置音质
     */
    suspend fun setAudioQuality(quality: AudioQuality) {
        // edit applies the change atomically and suspends until it is saved, after which
        // audioQuality emits the new setting.
        context.audioQualityDataStore.edit { preferences ->
            preferences[AUDIO_QUALITY_KEY] = quality.value
        }
    }
}

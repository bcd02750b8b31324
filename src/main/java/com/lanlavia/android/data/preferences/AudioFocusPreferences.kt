/*
 * Keeps the audio focus on/off setting in a Preferences DataStore named "audio_focus_preferences".
 * It is read as a Flow that yields true when nothing has been stored, and written through a
 * suspend setter.
 */
package com.lanlavia.android.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 音频焦点偏好设置
 */
class AudioFocusPreferences(private val context: Context) {
    /**
     * The delegate sits in the companion, so every instance shares one DataStore for this file; a
     * second DataStore on the same file in one process is not allowed.
     */
    companion object {
        // 扩展属性，用于创建 DataStore
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "audio_focus_preferences")

        // 音频焦点开关
        private val AUDIO_FOCUS_ENABLED = booleanPreferencesKey("audio_focus_enabled")
    }
    
    /**
     * 音频焦点开关 Flow
     */
    val audioFocusEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[AUDIO_FOCUS_ENABLED] ?: true // 默认开启
    }
    
    /**
     * 更新音频焦点开关
     */
    suspend fun setAudioFocusEnabled(enabled: Boolean) {
        // The edit is applied atomically, and collectors of audioFocusEnabled receive the new
        // value.
        context.dataStore.edit { preferences ->
            preferences[AUDIO_FOCUS_ENABLED] = enabled
        }
    }
}

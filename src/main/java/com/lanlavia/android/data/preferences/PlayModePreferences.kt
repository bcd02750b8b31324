/*
 * Stores the chosen PlayMode under its enum name in a dedicated DataStore and reads it back as a
 * Flow. setPlayMode writes the name as a string, and playMode turns each stored snapshot back into
 * the enum for its collectors.
 */
package com.lanlavia.android.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lanlavia.android.data.model.PlayMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.playModeDataStore: DataStore<Preferences> by preferencesDataStore(name = "play_mode_preferences")

class PlayModePreferences(private val context: Context) {

    companion object {
        private val PLAY_MODE_KEY = stringPreferencesKey("play_mode")
    }

    // A missing key and a stored name that matches no PlayMode constant both fall back to
    // REPEAT_ALL, so an unknown value does not break the flow.
    val playMode: Flow<PlayMode> = context.playModeDataStore.data.map { prefs ->
        val modeName = prefs[PLAY_MODE_KEY] ?: PlayMode.REPEAT_ALL.name
        try {
            PlayMode.valueOf(modeName)
        } catch (e: IllegalArgumentException) {
            PlayMode.REPEAT_ALL
        }
    }

    suspend fun setPlayMode(mode: PlayMode) {
        context.playModeDataStore.edit { prefs ->
            prefs[PLAY_MODE_KEY] = mode.name
        }
    }
}

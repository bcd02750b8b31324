/*
 * Keeps the lyrics blur on/off setting in its own Preferences DataStore file, which is separate
 * from the fade file, and exposes it as a Flow that defaults to true.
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

class LyricsPreferences(private val context: Context) {

    /**
     * Collectors receive the current value first, then each later write.
     */
    val blurEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[BLUR_ENABLED] ?: true }

    suspend fun setBlurEnabled(enabled: Boolean) {
        context.dataStore.edit { it[BLUR_ENABLED] = enabled }
    }

    companion object {
        /**
         * The delegate creates one DataStore per process for this file name, so every instance of
         * this class shares it.
         */
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "lyrics_preferences")

        private val BLUR_ENABLED = booleanPreferencesKey("blur_enabled")
    }
}

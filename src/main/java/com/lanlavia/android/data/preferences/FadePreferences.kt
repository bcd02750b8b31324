/*
 * Persists a single fade on/off switch in a Preferences DataStore and exposes it as a Flow that
 * reads true until a value has been written.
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

class FadePreferences(private val context: Context) {

    /**
     * Emits again on every change to the file, and a missing key yields true.
     */
    val fadeEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[FADE_ENABLED] ?: true }

    suspend fun setFadeEnabled(enabled: Boolean) {
        // edit applies the change as an atomic read-modify-write and suspends until it is stored.
        context.dataStore.edit { it[FADE_ENABLED] = enabled }
    }

    companion object {
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "fade_preferences")

        private val FADE_ENABLED = booleanPreferencesKey("fade_enabled")
    }
}

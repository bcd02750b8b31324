/*
 * Stores where new songs go in a playlist, in its own DataStore file, and exposes the setting as a
 * Flow.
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

class PlaylistPreferences(private val context: Context) {

    // 未设置或无法识别时为 TOP
    val songAddPosition: Flow<SongAddPosition> = context.dataStore.data.map { prefs ->
        SongAddPosition.entries.find { it.name == prefs[SONG_ADD_POSITION] } ?: SongAddPosition.TOP
    }

    suspend fun setSongAddPosition(position: SongAddPosition) {
        // The enum name is stored, which is what the read side matches entries against.
        context.dataStore.edit { it[SONG_ADD_POSITION] = position.name }
    }

    companion object {
        /**
         * The delegate lives in the companion object so it yields a single DataStore for the file,
         * since DataStore needs only one active instance per file.
         */
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "playlist_preferences")

        private val SONG_ADD_POSITION = stringPreferencesKey("song_add_position")
    }
}

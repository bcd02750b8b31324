/*
 * Saves and restores the playback queue, the current track index, the position within that track
 * and the time of the save, all in one DataStore. savePlaybackState writes all four keys in a
 * single edit, so they change together. The four flows each read one key from the same data
 * stream. clearPlaybackState removes all four keys. The playlist is stored as a Gson JSON string.
 */
package com.lanlavia.android.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavia.android.data.model.Song
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.playbackStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "playback_state")

class PlaybackStatePreferences(private val context: Context) {
    private val gson = Gson()
    
    companion object {
        private val PLAYLIST_KEY = stringPreferencesKey("current_playlist")
        private val CURRENT_INDEX_KEY = intPreferencesKey("current_index")
        private val CURRENT_POSITION_KEY = longPreferencesKey("current_position")
        private val LAST_SAVE_TIME_KEY = longPreferencesKey("last_save_time")
    }
    
    // Save playlist and playback state
    suspend fun savePlaybackState(
        playlist: List<Song>, 
        currentIndex: Int, 
        currentPosition: Long
    ) {
        // A single edit commits every key atomically, so readers never see a new playlist paired
        // with an old index.
        context.playbackStateDataStore.edit { preferences ->
            preferences[PLAYLIST_KEY] = gson.toJson(playlist)
            preferences[CURRENT_INDEX_KEY] = currentIndex
            preferences[CURRENT_POSITION_KEY] = currentPosition
            // The caller does not pass this value; it is wall-clock milliseconds taken at the
            // moment of saving.
            preferences[LAST_SAVE_TIME_KEY] = System.currentTimeMillis()
        }
    }
    
    // Load saved playlist
    val savedPlaylist: Flow<List<Song>?> = context.playbackStateDataStore.data
        .map { preferences ->
            val json = preferences[PLAYLIST_KEY]
            // An absent or empty string yields null rather than an empty list.
            if (json.isNullOrEmpty()) null else {
                try {
                    // The TypeToken keeps the List<Song> element type at runtime; without it Gson
                    // would build generic maps instead of Song objects.
                    val type = object : TypeToken<List<Song>>() {}.type
                    gson.fromJson<List<Song>>(json, type)
                } catch (e: Exception) {
                    // Malformed or incompatible JSON is printed and treated as no saved playlist,
                    // so one bad value does not end the flow.
                    e.printStackTrace()
                    null
                }
            }
        }
    
    // Load saved current index
    val savedCurrentIndex: Flow<Int> = context.playbackStateDataStore.data
        .map { preferences ->
            preferences[CURRENT_INDEX_KEY] ?: 0
        }
    
    // Load saved current position
    val savedCurrentPosition: Flow<Long> = context.playbackStateDataStore.data
        .map { preferences ->
            preferences[CURRENT_POSITION_KEY] ?: 0L
        }
    
    // Load last save time
    val lastSaveTime: Flow<Long> = context.playbackStateDataStore.data
        .map { preferences ->
            preferences[LAST_SAVE_TIME_KEY] ?: 0L
        }
    
    // Clear all playback state
    suspend fun clearPlaybackState() {
        // Removing the keys, rather than writing defaults, makes the flows fall back to null, 0
        // and 0L.
        context.playbackStateDataStore.edit { preferences ->
            preferences.remove(PLAYLIST_KEY)
            preferences.remove(CURRENT_INDEX_KEY)
            preferences.remove(CURRENT_POSITION_KEY)
            preferences.remove(LAST_SAVE_TIME_KEY)
        }
    }
}

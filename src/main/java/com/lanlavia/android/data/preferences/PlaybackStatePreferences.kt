package com.lanlavia.android.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per file name, as DataStore requires within a process.
 */
private val Context.playbackStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "playback_state")

/*
 * Keeps the id of the last notice the user viewed in its own Preferences DataStore and exposes it
 * as a Flow. saveViewedNoticeId writes the id, and each completed edit makes lastViewedNoticeId
 * emit the new value to its collectors.
 */
package com.lanlavia.android.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.noticeDataStore: DataStore<Preferences> by preferencesDataStore(name = "notice_preferences")

class NoticePreferences(private val context: Context) {

    companion object {
        private val LAST_VIEWED_NOTICE_ID = intPreferencesKey("last_viewed_notice_id")
    }

    // Emits 0 while no id has been stored yet.
    val lastViewedNoticeId: Flow<Int> = context.noticeDataStore.data.map { prefs ->
        prefs[LAST_VIEWED_NOTICE_ID] ?: 0
    }

    suspend fun saveViewedNoticeId(noticeId: Int) {
        context.noticeDataStore.edit { prefs ->
            prefs[LAST_VIEWED_NOTICE_ID] = noticeId
        }
    }

}

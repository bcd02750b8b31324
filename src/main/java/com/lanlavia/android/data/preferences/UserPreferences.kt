/*
 * Stores a login token and email in a preferences DataStore and exposes each as a Flow that emits
 * null while unset. Saving writes both keys together, and clearing removes both.
 */
package com.lanlavia.android.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.userDataStore by preferencesDataStore(name = "user_preferences")

class UserPreferences(private val context: Context) {
    val token: Flow<String?> = context.userDataStore.data.map { it[TOKEN_KEY] }
    val email: Flow<String?> = context.userDataStore.data.map { it[EMAIL_KEY] }

    suspend fun saveUserInfo(token: String, email: String) {
        // Both keys change in one edit transaction, so readers never see a new token paired with
        // the old email.
        context.userDataStore.edit {
            it[TOKEN_KEY] = token
            it[EMAIL_KEY] = email
        }
    }

    suspend fun clearUserInfo() {
        context.userDataStore.edit {
            it.remove(TOKEN_KEY)
            it.remove(EMAIL_KEY)
        }
    }

    companion object {
        /**
         * Changing these key strings orphans values already stored under the old names.
         */
        private val TOKEN_KEY = stringPreferencesKey("user_token")
        private val EMAIL_KEY = stringPreferencesKey("user_email")
    }
}

/*
 * Keeps a maximum cache size in bytes in its own preferences DataStore. maxCacheSize is a Flow
 * that emits the stored number, or the default when nothing is stored, and setMaxCacheSize writes
 * a new number through a suspending edit, which makes the Flow emit again.
 */
package com.lanlavia.android.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lanlavia.android.data.cache.CacheManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 缓存设置管理
 */
class CachePreferences(private val context: Context) {

    companion object {
        /**
         * The delegate sits in the companion object, so it yields one shared DataStore for the
         * file cache_preferences, which preferencesDataStore needs to avoid several instances on
         * one file.
         */
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
            name = "cache_preferences"
        )

        /**
         * Stored in bytes. If unset, the default is CacheManager.DEFAULT_CACHE_SIZE.
         */
        private val MAX_CACHE_SIZE_KEY = longPreferencesKey("max_cache_size")
    }

    /**
     * 获取最大缓存大小
     */
    val maxCacheSize: Flow<Long> = context.dataStore.data.map { preferences ->
        // 默认最大缓存大小：500MB
        preferences[MAX_CACHE_SIZE_KEY] ?: CacheManager.DEFAULT_CACHE_SIZE
    }

    /**
     * 设置最大缓存大小
     * @param size 最大缓存大小（字节）
     */
    suspend fun setMaxCacheSize(size: Long) {
        // The size is stored exactly as given, with no range check, so zero or negative numbers
        // reach readers of maxCacheSize unchanged.
        context.dataStore.edit { preferences ->
            preferences[MAX_CACHE_SIZE_KEY] = size
        }
    }
}

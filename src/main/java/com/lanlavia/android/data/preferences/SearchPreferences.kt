/*
 * Keeps search settings in a Preferences DataStore: an aggregate-search switch, the chosen music
 * source and a capped list of past queries. Each read property maps the store's data flow, so
 * collectors get a fresh value after every edit. Each setter is a suspend edit that reads, changes
 * and writes the stored values in one transaction.
 */
package com.lanlavia.android.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lanlavia.android.data.model.MusicSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 用户偏好存储
 */
class SearchPreferences(private val context: Context) {

    companion object {
        /**
         * Upper bound on stored queries; adding a query past this limit drops the oldest entries.
         */
        private const val MAX_HISTORY_SIZE = 20

        // 进程内共享同一个 DataStore 实例
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
            name = "search_preferences"
        )

        // Keys
        private val USE_AGGREGATE_SEARCH = booleanPreferencesKey("use_aggregate_search")
        /**
         * Holds the source's sourceName string, not the enum constant name.
         */
        private val CURRENT_SOURCE = stringPreferencesKey("current_source")
        /**
         * Stored as a string set, so a query can appear at most once.
         */
        private val SEARCH_HISTORY = stringSetPreferencesKey("search_history")
    }

    // ==================== 聚合搜索开关 ====================

    val useAggregateSearch: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[USE_AGGREGATE_SEARCH] ?: true
    }

    suspend fun setUseAggregateSearch(useAggregate: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[USE_AGGREGATE_SEARCH] = useAggregate
        }
    }

    // ==================== 当前音源 ====================

    val currentSource: Flow<MusicSource> = context.dataStore.data.map { prefs ->
        val sourceName = prefs[CURRENT_SOURCE] ?: MusicSource.NETEASE.sourceName
        // Any stored name that matches neither QQ nor KUWO falls back to NETEASE, the same as when
        // nothing is stored.
        when (sourceName) {
            MusicSource.QQ.sourceName -> MusicSource.QQ
            MusicSource.KUWO.sourceName -> MusicSource.KUWO
            else -> MusicSource.NETEASE
        }
    }

    suspend fun setCurrentSource(source: MusicSource) {
        context.dataStore.edit { prefs ->
            prefs[CURRENT_SOURCE] = source.sourceName
        }
    }

    // ==================== 搜索历史 ====================

    val searchHistory: Flow<List<String>> = context.dataStore.data.map { prefs ->
        prefs[SEARCH_HISTORY]?.toList() ?: emptyList()
    }

    suspend fun addSearchHistory(query: String) {
        // Blank or whitespace-only queries are ignored and never stored.
        if (query.isBlank()) return

        // With history [a, b], adding b gives [b, a]; with 20 entries, a new query pushes out the
        // last one.
        context.dataStore.edit { prefs ->
            val currentHistory = prefs[SEARCH_HISTORY]?.toMutableList() ?: mutableListOf()
            // 移除相同项
            currentHistory.remove(query)
            // 添加到开头
            currentHistory.add(0, query)
            // 限制大小
            val newHistory = currentHistory.take(MAX_HISTORY_SIZE)
            prefs[SEARCH_HISTORY] = newHistory.toSet()
        }
    }

    suspend fun removeSearchHistory(query: String) {
        context.dataStore.edit { prefs ->
            val currentHistory = prefs[SEARCH_HISTORY]?.toMutableList() ?: return@edit
            currentHistory.remove(query)
            prefs[SEARCH_HISTORY] = currentHistory.toSet()
        }
    }

    /**
     * Removes the key entirely, so searchHistory then emits an empty list.
     */
    suspend fun clearSearchHistory() {
        context.dataStore.edit { prefs ->
            prefs.remove(SEARCH_HISTORY)
        }
    }
}

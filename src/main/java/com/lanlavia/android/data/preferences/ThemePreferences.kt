/*
 * Saves the chosen ThemeMode as its name in a DataStore file and exposes it as a Flow that updates
 * on each change.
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

/**
 * Declared at file level so every ThemePreferences instance shares one DataStore for this file.
 */
private val Context.themeDataStore: DataStore<Preferences> by preferencesDataStore(name = "theme_preferences")

/**
 * 主题模式
 */
enum class ThemeMode {
    LIGHT,   // 浅色
    DARK,    // 深色
    SYSTEM   // 跟随系统
}

class ThemePreferences(private val context: Context) {

    companion object {
        private val THEME_MODE_KEY = stringPreferencesKey("theme_mode")
    }

    // An unknown stored name reads as SYSTEM.
    val themeMode: Flow<ThemeMode> = context.themeDataStore.data.map { prefs ->
        ThemeMode.values().find { it.name == prefs[THEME_MODE_KEY] } ?: ThemeMode.SYSTEM
    }

    /**
     * Because the name is stored, renaming a ThemeMode entry makes values saved under the old name
     * read back as SYSTEM.
     */
    suspend fun setThemeMode(mode: ThemeMode) {
        context.themeDataStore.edit { prefs ->
            prefs[THEME_MODE_KEY] = mode.name
        }
    }
}

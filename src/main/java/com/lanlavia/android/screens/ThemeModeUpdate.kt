/*
 * Saves the chosen theme mode through the preferences store, suspending until setThemeMode
 * completes.
 */
package com.lanlavia.android.screens

import com.lanlavia.android.data.preferences.ThemeMode
import com.lanlavia.android.data.preferences.ThemePreferences

suspend fun applyThemeMode(
    preferences: ThemePreferences,
    mode: ThemeMode
) {
    preferences.setThemeMode(mode)
}

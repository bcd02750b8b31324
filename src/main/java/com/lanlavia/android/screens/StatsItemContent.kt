/*
 * Holds three counts so a lazy list item can render them through StatsCard by calling this object
 * like a composable function.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * 渲染统计卡片项
 */
class StatsItemContent(
    private val totalPlaylists: Int,
    private val totalSongs: Int,
    private val favoriteSongs: Int
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        StatsCard(
            totalPlaylists,
            totalSongs,
            favoriteSongs
        )
    }
}

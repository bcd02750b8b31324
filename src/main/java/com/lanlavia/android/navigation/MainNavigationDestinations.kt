/*
 * Supplies ready-made content lambdas for destinations of the main navigation graph, each typed to
 * match the content parameter of a Compose Navigation composable() call so it can be passed in
 * directly.
 */
package com.lanlavia.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.lanlavia.android.screens.NowPlayingScreen
import com.lanlavia.android.screens.PlayingScreen
import com.lanlavia.android.screens.SearchScreen

// Destination contents of the main navigation graph
internal object MainNavigationDestinations {
    /**
     * The back stack entry argument is ignored, since these screens are called without route
     * arguments.
     */
    internal val searchContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SearchScreen()
    }

    internal val nowPlayingContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        NowPlayingScreen()
    }

    internal val playingContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PlayingScreen()
    }
}

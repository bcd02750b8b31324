package com.lanlavia.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.lanlavia.android.screens.NowPlayingScreen
import com.lanlavia.android.screens.PlayingScreen
import com.lanlavia.android.screens.SearchScreen

// Destination contents of the main navigation graph
internal object `ComposableSingletons$MainNavigationKt` {
    /**
     * Kept as object vals, so each destination reuses one lambda instance. The NavBackStackEntry
     * argument is ignored: these screens take no route arguments.
     */
    internal val lambda_1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SearchScreen()
    }

    internal val lambda_2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        NowPlayingScreen()
    }

    internal val lambda_3: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PlayingScreen()
    }
}

/*
 * Defines the ordered entries of the bottom navigation bar, each pointing at a route from
 * NavRoutes so that tabs and graph destinations share the same route strings.
 */
package com.lanlavia.android.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search

/**
 * Each route reuses a NavRoutes constant rather than a literal, so renaming a route in NavRoutes
 * updates the matching tab too.
 */
val bottomNavItems = listOf(
    BottomNavItem(
        route = NavRoutes.Search.route,
        title = "搜索",
        icon = Icons.Default.Search,
    ),
    BottomNavItem(
        route = NavRoutes.Playlists.route,
        title = "歌单",
        icon = Icons.Default.LibraryMusic,
    ),
    BottomNavItem(
        route = NavRoutes.NowPlaying.route,
        title = "播放",
        icon = Icons.Default.Album,
    ),
    BottomNavItem(
        route = NavRoutes.Playing.route,
        title = "列表",
        icon = Icons.Default.PlayCircle,
    ),
    BottomNavItem(
        route = NavRoutes.Profile.route,
        title = "我的",
        icon = Icons.Default.Person,
    ),
)

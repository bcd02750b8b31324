/*
 * Builds the app shell: a bottom navigation bar above a NavHost that maps each route to its
 * screen. One NavController is created here and passed down to the screens. Its current back stack
 * entry decides which bar item is selected and whether the back key exits the app. The status bar
 * icon colour is set again from isDarkTheme after each recomposition.
 */
package com.lanlavia.android

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanlavia.android.navigation.MainNavigationDestinations
import com.lanlavia.android.navigation.NavRoutes
import com.lanlavia.android.navigation.bottomNavItems
import com.lanlavia.android.screens.AboutScreen
import com.lanlavia.android.screens.DownloadsScreen
import com.lanlavia.android.screens.PlaylistDetailScreen
import com.lanlavia.android.screens.PlaylistsScreen
import com.lanlavia.android.screens.ProfileScreen
import com.lanlavia.android.screens.ToplistDetailScreen

/**
 * 主界面：底部导航栏 + 所有页面的导航图
 */
@Composable
fun MainScaffold(
    onExitApp: () -> Unit,
    isDarkTheme: Boolean
) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // currentRoute is the route of the destination on top, or null before the graph has a back
    // stack entry. A null route matches no bar item.
    val currentRoute = backStackEntry?.destination?.route

    // 状态栏图标随主题切换深浅
    val view = LocalView.current
    // SideEffect runs after each successful recomposition, so the icons follow every isDarkTheme
    // change. isAppearanceLightStatusBars true means a light status bar with dark icons, so it is
    // true only for the light theme. If the view's context is not an Activity, nothing is changed.
    SideEffect {
        (view.context as? Activity)?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !isDarkTheme
        }
    }

    // 在一级页面按返回键退出应用
    BackHandler(enabled = bottomNavItems.any { it.route == currentRoute }) {
        // The handler is enabled only while a bottom bar route is on top. On any other page it is
        // off, and back pops the navigation stack as usual.
        onExitApp()
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                bottomNavItems.forEach { item ->
                    NavigationBarItem(
                        selected = currentRoute == item.route,
                        onClick = {
                            navController.navigate(item.route) {
                                // Popping back to the start destination with saveState keeps the
                                // back stack from growing as tabs are switched. It also saves the
                                // popped tab's pages so they can be restored later.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                                // launchSingleTop avoids stacking a second copy when the tab
                                // already on top is tapped again. restoreState brings back the
                                // pages saved for that tab when it was last left.
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(item.icon, contentDescription = item.title) },
                        label = { Text(item.title) }
                    )
                }
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = NavRoutes.Search.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            // The first three routes take their content lambdas from MainNavigationDestinations.
            // The remaining routes call their screens directly with the shared navController.
            composable(NavRoutes.Search.route, content = MainNavigationDestinations.searchContent)
            composable(NavRoutes.NowPlaying.route, content = MainNavigationDestinations.nowPlayingContent)
            composable(NavRoutes.Playing.route, content = MainNavigationDestinations.playingContent)
            composable(NavRoutes.Playlists.route) {
                PlaylistsScreen(navController)
            }
            // playlistId is declared as a Long argument, and if it is missing the screen receives
            // 0L.
            composable(
                NavRoutes.PlaylistDetail.route,
                arguments = listOf(navArgument("playlistId") { type = NavType.LongType })
            ) { entry ->
                PlaylistDetailScreen(entry.arguments?.getLong("playlistId") ?: 0L, navController)
            }
            // No argument types are declared for this route, so source, id and name are read as
            // strings, and any that are absent become empty strings.
            composable(NavRoutes.ToplistDetail.route) { entry ->
                val args = entry.arguments
                ToplistDetailScreen(
                    source = args?.getString("source").orEmpty(),
                    id = args?.getString("id").orEmpty(),
                    name = args?.getString("name").orEmpty(),
                    navController = navController
                )
            }
            composable(NavRoutes.Profile.route) {
                ProfileScreen(navController)
            }
            composable(NavRoutes.Downloads.route) {
                DownloadsScreen(navController)
            }
            composable(NavRoutes.About.route) {
                AboutScreen(navController)
            }
        }
    }
}

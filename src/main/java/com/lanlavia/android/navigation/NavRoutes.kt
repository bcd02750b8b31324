/*
 * Declares the app's navigation route strings as a sealed hierarchy; routes with placeholders pair
 * a pattern with a createRoute builder that fills it in.
 */
package com.lanlavia.android.navigation

sealed class NavRoutes(val route: String) {
    object Search : NavRoutes("search")

    object NowPlaying : NavRoutes("now_playing")

    object Playlists : NavRoutes("playlists")

    object PlaylistDetail : NavRoutes("playlist_detail/{playlistId}") {
        /**
         * For example, playlistId 42 gives playlist_detail/42, which matches the {playlistId}
         * pattern above.
         */
        fun createRoute(playlistId: Long): String = "playlist_detail/$playlistId"
    }

    object Profile : NavRoutes("profile")

    object Downloads : NavRoutes("downloads")

    object About : NavRoutes("about")

    object Playing : NavRoutes("playing")

    object ToplistDetail : NavRoutes("toplist/{source}/{id}/{name}") {
        fun createRoute(source: String, id: String, name: String): String {
            return "toplist/$source/$id/$name"
        }
    }
}

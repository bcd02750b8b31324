/*
 * Describes one bottom bar entry: target route, label and icon.
 */
package com.lanlavia.android.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val route: String,
    val title: String,
    val icon: ImageVector,
)

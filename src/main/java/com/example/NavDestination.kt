/*
 * Describes one navigation entry: route, label, selected and unselected icons, optional badge
 * count.
 */
package com.example

import androidx.compose.ui.graphics.vector.ImageVector

data class NavDestination(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val badgeCount: Int = 0
)

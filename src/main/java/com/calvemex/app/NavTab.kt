/*
 * Lists the three screens, each with a label and icon. The root composable picks a screen by its
 * position in entries.
 */
package com.calvemex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class NavTab(val label: String, val icon: ImageVector) {
    DASHBOARD("Dashboard", Icons.Default.Dashboard),
    LOGS("Logs", Icons.Default.ListAlt),
    SETTINGS("Settings", Icons.Default.Settings)
}

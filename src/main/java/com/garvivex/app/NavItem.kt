/*
 * One navigation entry: route, label, and icons for normal and selected states.
 */
package com.garvivex.app

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(val route: String, val label: String, val icon: ImageVector, val iconSelected: ImageVector)

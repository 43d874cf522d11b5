package com.garvivex.app

import androidx.compose.ui.graphics.vector.ImageVector

// ══════════════════════════════════════════════════════════════
// DATA CLASSES
// ══════════════════════════════════════════════════════════════

data class NavItem(val route: String, val label: String, val icon: ImageVector, val iconSelected: ImageVector)

/*
 * Top-level colour constants that screens import one by one, choosing an accent, background,
 * border or text shade by name at each use, for example textHigh for main text.
 */
package com.garvivex.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's dark palette: deep backgrounds, light text, one accent for actions.
val accentPrimary = Color(0xFF4F8CFF)
val accentRed = Color(0xFFE5484D)
val accentGold = Color(0xFFF5B301)
val bgDeep = Color(0xFF080B14)
val bgSurface = Color(0xFF111827)
val bgCard = Color(0xFF1A2233)
val bgChip = Color(0xFF243049)
val borderSubtle = Color(0xFF1F2A3D)
val borderVis = Color(0xFF3A4760)
val textHigh = Color(0xFFF5F7FA)
val textMed = Color(0xFFB8C0CC)
val textLow = Color(0xFF7D8797)

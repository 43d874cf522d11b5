package com.garvivex.app.ui.theme

// The same colours under the names DownloadSheet reads (a file of their own: on the JVM their
// getters are named like those in Colors.kt).
val AccentPrimary = accentPrimary
val BgCard = bgCard
val BgDeep = bgDeep
val BorderVis = borderVis
val TextHigh = textHigh
val TextMed = textMed
val TextLow = textLow

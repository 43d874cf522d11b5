/*
 * Draws an on/off settings row for subtitles, with a shared Compose state that is also saved under
 * the "subtitles" preference key.
 */
package com.garvivex.app.ui.settings

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class SubtitlesRowItem(private val prefs: SharedPreferences, private val subtitlesOn: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        var subtitlesOn by this@SubtitlesRowItem.subtitlesOn
        // Turning the switch off calls onToggle(false): subtitlesOn becomes false and "subtitles"
        // is saved as false, and since checked reads the same state, the row redraws unchecked.
        ToggleRow(icon = Icons.Default.List, title = "Subtitles", subtitle = "Show subtitles when available", checked = subtitlesOn, onToggle = { subtitlesOn = it; prefs.edit().putBoolean("subtitles", it).apply() })
    }
}

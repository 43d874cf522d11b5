/*
 * Draws an on/off settings row for autoplay and keeps a shared Compose state and the "autoplay"
 * preference in step each time it is toggled.
 */
package com.garvivex.app.ui.settings

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class AutoplayRowItem(private val prefs: SharedPreferences, private val autoplayOn: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        // The local delegate shadows the field, so assigning autoplayOn writes the shared
        // MutableState, and every composable reading it recomposes.
        var autoplayOn by this@AutoplayRowItem.autoplayOn
        ToggleRow(icon = Icons.Default.PlayArrow, title = "Autoplay Next Episode", subtitle = "Automatically start the next episode", checked = autoplayOn, onToggle = { autoplayOn = it; prefs.edit().putBoolean("autoplay", it).apply() })
    }
}

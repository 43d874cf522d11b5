/*
 * Draws an on/off settings row for HD streaming, backed by a shared Compose state that is mirrored
 * into the "hd_streaming" preference on each toggle.
 */
package com.garvivex.app.ui.settings

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class HdStreamingRowItem(private val prefs: SharedPreferences, private val hdStreamingOn: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        var hdStreamingOn by this@HdStreamingRowItem.hdStreamingOn
        // The state is set before the write so the switch flips at once; SharedPreferences.apply()
        // saves to disk in the background, and later reads of prefs see the new value.
        ToggleRow(icon = Icons.Default.Info, title = "HD Streaming", subtitle = "Use more data for higher quality video", checked = hdStreamingOn, onToggle = { hdStreamingOn = it; prefs.edit().putBoolean("hd_streaming", it).apply() })
    }
}

/*
 * Draws an on/off settings row for push notifications, storing each change both in a shared
 * Compose state and under the "notifications" preference key.
 */
package com.garvivex.app.ui.settings

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class NotificationsRowItem(private val prefs: SharedPreferences, private val notificationsOn: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        var notificationsOn by this@NotificationsRowItem.notificationsOn
        // Only the stored flag changes here; nothing in this row registers for or cancels
        // notifications, so other code has to read the preference or the state to act on it.
        ToggleRow(icon = Icons.Default.Notifications, title = "Push Notifications", subtitle = "New releases and recommendations", checked = notificationsOn, onToggle = { notificationsOn = it; prefs.edit().putBoolean("notifications", it).apply() })
    }
}

/*
 * Draws a settings row whose click only sets showClearDialog to true; no file is touched in this
 * code, so deleting is left to whatever reacts to that flag.
 */
package com.garvivex.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClearDownloadsRowItem(private val showClearDialog: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        ActionRow(icon = Icons.Default.Delete, title = "Clear Downloads", subtitle = "Remove all downloaded files", onClick = { showClearDialog.value = true })
    }
}

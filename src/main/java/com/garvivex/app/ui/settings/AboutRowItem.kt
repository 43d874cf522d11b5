/*
 * Draws one settings row whose click does nothing but set a shared Boolean flag to true.
 */
package com.garvivex.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AboutRowItem(
    private val showAboutDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The caller owns showAboutDialog and decides what to show once it turns true; this row
        // never sets it back to false.
        ActionRow(
            icon = Icons.Default.Info,
            title = "About PicaMovies",
            subtitle = "Version 1.0.0",
            onClick = { showAboutDialog.value = true }
        )
    }
}

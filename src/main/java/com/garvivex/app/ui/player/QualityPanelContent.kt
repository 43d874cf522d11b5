/*
 * Draws one selectable row per linked stream and marks the current link; tapping a row reports its
 * link upward and closes the quality panel.
 */
package com.garvivex.app.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garvivex.app.data.model.StreamUrl

// Quality picker rows; streams without a link are skipped.
@Composable
fun ColumnScope.QualityPanelContent(
    streams: List<StreamUrl>,
    streamUrl: String,
    onSelectStream: (String) -> Unit,
    showQuality: MutableState<Boolean>,
) {
    for (stream in streams) {
        val url = stream.resourceLink ?: continue
        val label = stream.resolution?.let { "${it}p" } ?: "Auto"
        // A missing resolution counts as 0 and gets no sublabel, so 1080 shows HD, 720 shows SD
        // and 480 shows none; checked compares link strings exactly.
        PanelRow(
            label = label,
            sublabel = when {
                (stream.resolution ?: 0) >= 1080 -> "HD"
                (stream.resolution ?: 0) >= 720 -> "SD"
                else -> null
            },
            checked = url == streamUrl,
            onClick = {
                onSelectStream(url)
                showQuality.value = false
            },
        )
    }
}

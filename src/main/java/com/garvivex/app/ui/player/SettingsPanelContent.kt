/*
 * Builds the settings menu, whose rows pass control to other panels by flipping shared visibility
 * flags. The speed and quality rows close settings and open their picker, while the fit and
 * subtitles rows only close settings.
 */
package com.garvivex.app.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garvivex.app.data.model.StreamUrl

@Composable
fun ColumnScope.SettingsPanelContent(
    streams: List<StreamUrl>,
    playbackSpeed: MutableState<Float>,
    showSettings: MutableState<Boolean>,
    showSpeedPicker: MutableState<Boolean>,
    streamUrl: String,
    showQuality: MutableState<Boolean>,
) {
    // Speed 1 is shown as "1×" rather than "1.0×"; other values use the float's default text, so
    // 1.25 gives "1.25×".
    PanelRow(
        icon = Icons.Default.Speed,
        label = "Playback Speed",
        value = if (playbackSpeed.value == 1f) "1×" else "${playbackSpeed.value}×",
        onClick = {
            showSettings.value = false
            showSpeedPicker.value = true
        },
    )

    // The quality entry only makes sense with more than one stream.
    if (streams.size > 1) {
        // The label comes from the first stream whose link equals streamUrl; no match, or a match
        // without a resolution, falls back to Auto.
        val currentQuality = streams.firstOrNull { it.resourceLink == streamUrl }
            ?.resolution
            ?.let { "${it}p" } ?: "Auto"

        PanelRow(
            icon = Icons.Default.Hd,
            label = "Quality",
            value = currentQuality,
            onClick = {
                showSettings.value = false
                showQuality.value = true
            },
        )
    }

    // Tapping only dismisses the settings panel and changes nothing about playback.
    PanelRow(
        icon = Icons.Default.AspectRatio,
        label = "Fit to Screen",
        onClick = { showSettings.value = false },
    )

    PanelRow(
        icon = Icons.Default.Subtitles,
        label = "Subtitles / Audio",
        onClick = { showSettings.value = false },
    )
}

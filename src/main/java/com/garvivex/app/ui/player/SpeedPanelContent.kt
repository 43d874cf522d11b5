/*
 * Lists six fixed playback rates as rows and ticks the one equal to the shared speed state.
 */
package com.garvivex.app.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Speed picker rows; choosing a speed applies it and closes the picker.
@Composable
fun ColumnScope.SpeedPanelContent(
    playbackSpeed: MutableState<Float>,
    showSpeedPicker: MutableState<Boolean>,
) {
    val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    for (speed in speeds) {
        // The check uses exact float equality, so a speed set elsewhere to a value outside the
        // list leaves no row checked.
        PanelRow(
            label = if (speed == 1f) "Normal (1×)" else "${speed}×",
            checked = playbackSpeed.value == speed,
            onClick = {
                playbackSpeed.value = speed
                showSpeedPicker.value = false
            },
        )
    }
}

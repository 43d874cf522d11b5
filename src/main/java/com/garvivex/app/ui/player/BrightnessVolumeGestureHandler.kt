/*
 * Turns vertical drags on the player into brightness or volume changes, depending on which half of
 * the area the drag started in. Each drag event clamps the level to 0..1, applies it and publishes
 * a GestureFeedback value, and a relaunched job clears that feedback 600 ms after the last
 * movement.
 */
package com.garvivex.app.ui.player

import android.content.Context
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BrightnessVolumeGestureHandler(
    private val isLocked: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val brightnessLevel: MutableState<Float>,
    private val gestureFeedback: MutableState<GestureFeedback?>,
    private val volumeLevel: MutableState<Float>
) : PointerInputEventHandler {
    // The pending hide of the overlay; each drag event pushes it back.
    private var hideJob: Job? = null

    override suspend fun PointerInputScope.invoke() {
        // The lock is read only when this block starts, and a detector that is already running
        // does not check it again.
        if (isLocked.value) return
        // Kept from the drag start, so a whole drag stays on the side where it began.
        var startX = 0f
        detectVerticalDragGestures(
            onDragStart = { offset -> startX = offset.x },
            onVerticalDrag = { _, dragAmount ->
                val totalPx = size.height.toFloat()
                val delta = -(dragAmount) / totalPx
                // left half of the screen controls brightness, right half controls volume
                val half = size.width / 2
                if (startX < half) {
                    // Dragging up gives a negative amount, so 200 px up on a 2000 px tall area
                    // adds 0.1.
                    brightnessLevel.value = (brightnessLevel.value + delta).coerceIn(0f, 1f)
                    setBrightness(context, brightnessLevel.value)
                    gestureFeedback.value = GestureFeedback.Brightness(brightnessLevel.value)
                } else {
                    volumeLevel.value = (volumeLevel.value + delta).coerceIn(0f, 1f)
                    setVolume(context, volumeLevel.value)
                    gestureFeedback.value = GestureFeedback.Volume(volumeLevel.value)
                }
                hideJob?.cancel()
                hideJob = scope.launch { delay(600); gestureFeedback.value = null }
            }
        )
    }
}

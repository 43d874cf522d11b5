package com.garvivex.app.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the gesture feedback overlay after a delay.
class GestureFeedbackReset(
    private val gestureFeedback: MutableState<GestureFeedback?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The feedback is cleared after 1500 ms. Cancelling during the delay skips the clear.
        delay(1500)
        gestureFeedback.value = null
    }
}

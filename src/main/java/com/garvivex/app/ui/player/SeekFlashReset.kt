package com.garvivex.app.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the seek flash indicator after a short delay.
class SeekFlashReset(
    private val seekFlash: MutableState<SeekFlash?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The clear runs 600 ms later, and never if this coroutine is cancelled first.
        delay(600)
        seekFlash.value = null
    }
}

package com.garvivex.app.ui.player

/** Visual feedback overlay for brightness/volume gestures. */
sealed class GestureFeedback {
    /**
     * As data classes, two readings with equal values compare equal.
     */
    data class Brightness(val value: Float) : GestureFeedback()
    data class Volume(val value: Float) : GestureFeedback()
}

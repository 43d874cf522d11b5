/*
 * Mirrors player callbacks into three Compose state holders, so the UI recomposes whenever
 * playback starts, stops, buffers or finishes.
 */
package com.garvivex.app.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PlayerStateListener(
    private val isPlaying: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val isEnded: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }

    override fun onPlaybackStateChanged(state: Int) {
        // Both flags are recomputed from each state, so any other state, such as ready or idle,
        // clears them.
        isBuffering.value = state == Player.STATE_BUFFERING
        isEnded.value = state == Player.STATE_ENDED
    }
}

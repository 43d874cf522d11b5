/*
 * Releases the ExoPlayer when the Compose effect is disposed, and clears the shared player state
 * so it no longer points at the released instance.
 */
package com.garvivex.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val playerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
        playerState.value = null
    }
}

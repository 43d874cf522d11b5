/*
 * Undoes the player screen's window settings on disposal: orientation returns to unspecified,
 * keep-screen-on is cleared and system UI visibility flags are reset to 0. A null activity or
 * window skips its steps.
 */
package com.garvivex.app.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class PlayerScreenDisposable(
    private val activity: Activity?,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window?.decorView?.systemUiVisibility = 0
    }
}

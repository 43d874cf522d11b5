/*
 * Applies 0..1 slider levels to the screen brightness and the music volume.
 */
package com.garvivex.app.ui.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager

// The activity window's screen brightness from a 0..1 level.
fun setBrightness(context: Context, level: Float) {
    // A context that isn't an Activity, such as a wrapped one, changes nothing.
    val window = (context as? Activity)?.window ?: return
    // Reassigning window.attributes is what applies the change; the 0..1 level becomes
    // screenBrightness directly.
    window.attributes = window.attributes.apply { screenBrightness = level }
}

// The music stream's volume from a 0..1 level.
fun setVolume(context: Context, level: Float) {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // The level is scaled to the stream's steps and rounded, so 0.5 with a maximum of 15 gives 8.
    // Flags of 0 show no system volume panel.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(level * max), 0)
}

/*
 * Plays one title full screen. PlayerViewModel supplies the streams, the chosen URL, loading and
 * error state, the title text and the next episode id. The screen owns an ExoPlayer, built and
 * released in a DisposableEffect, and hands it each new URL. A listener copies the player's
 * playing, buffering and ended flags into Compose state, and that state drives the spinner, the
 * play/pause icon and autoplay. The Box stacks the layers in order: video, the gesture layer,
 * status texts, the controls or the unlock button, then the panels, which are chosen by three
 * flags.
 */
package com.garvivex.app.ui.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.bgSurface
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textMed

// The player: loads the streams of externalId (or plays localUri as it is) in a media3 PlayerView.
@Composable
fun PlayerScreen(
    externalId: String,
    movieTitle: String,
    totalEpisodes: Int,
    onBack: () -> Unit,
    localUri: String? = null
) {
    // viewModel() returns the instance held by the owning ViewModelStore, so the streams and URL
    // survive recomposition.
    val vm: PlayerViewModel = viewModel()
    val context = LocalContext.current
    // Null when the context is not an Activity. The ?. chains then skip the orientation, window
    // flags and brightness read, and brightness starts at 0.5.
    val activity = context as? Activity
    val streams by vm.streams.collectAsState()
    val streamUrl by vm.streamUrl.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.error.collectAsState()
    val title by vm.movieTitle.collectAsState()
    val episodeInfo by vm.episodeInfo.collectAsState()
    val nextEpisodeId by vm.nextEpisodeId.collectAsState()

    // Keyed on externalId, so it runs once per id. A local URI is selected at once and skips
    // loading, so totalEpisodes is only passed for streamed titles.
    LaunchedEffect(externalId) {
        vm.setMovieTitle(movieTitle)
        if (localUri != null) vm.selectStream(localUri) else {
            vm.loadStream(externalId)
            vm.setTotalEpisodes(totalEpisodes)
        }
    }

    // Landscape, keep-screen-on and full screen while shown
    DisposableEffect(Unit) {
        // The returned PlayerScreenDisposable is the effect's disposal result, run when the screen
        // leaves composition.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Assigning systemUiVisibility replaces every earlier flag. The sticky immersive flag lets
        // a swipe show the bars only for a moment.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        PlayerScreenDisposable(activity, activity?.window)
    }

    // The player is held in state rather than built inside remember, so the effect below can
    // create it and give it to its disposer. The first composition sees null, and effects keyed on
    // the player run again once it is set.
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val isEnded = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        // Built once, because the key is Unit. The listener is the only writer of isPlaying,
        // isBuffering and isEnded.
        val player = ExoPlayer.Builder(context).build()
        player.addListener(PlayerStateListener(isPlaying, isBuffering, isEnded))
        playerState.value = player
        ExoPlayerDisposable(player, playerState)
    }
    val player = playerState.value
    // Keyed on both values. A first run with a null player does nothing through the ?. calls and
    // repeats once the player exists. A null URL returns early, and each new URL replaces the
    // media item and starts playing.
    LaunchedEffect(player, streamUrl) {
        val url = streamUrl ?: return@LaunchedEffect
        player?.setMediaItem(MediaItem.fromUri(url))
        player?.prepare()
        player?.playWhenReady = true
    }
    val playbackSpeed = remember { mutableStateOf(1f) }
    // Runs again whenever the panels change the speed, and also once the player appears, so a
    // speed chosen earlier is still applied.
    LaunchedEffect(player, playbackSpeed.value) { player?.setPlaybackSpeed(playbackSpeed.value) }

    // At the end, the next episode starts on its own when the "autoplay" setting is on.
    LaunchedEffect(isEnded.value) {
        val prefs = context.getSharedPreferences("pica_settings", Context.MODE_PRIVATE)
        if (isEnded.value && nextEpisodeId != null && prefs.getBoolean("autoplay", true)) vm.playNextEpisode()
    }

    val scope = rememberCoroutineScope()
    val isLocked = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    val showSettings = remember { mutableStateOf(false) }
    val showSpeedPicker = remember { mutableStateOf(false) }
    val showQuality = remember { mutableStateOf(false) }
    val seekFlash = remember { mutableStateOf<SeekFlash?>(null) }
    val gestureFeedback = remember { mutableStateOf<GestureFeedback?>(null) }
    // screenBrightness is negative while the window follows the system level; takeIf drops that
    // value, and 0.5 is used in its place.
    val brightness = remember {
        mutableStateOf(activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f)
    }
    // Volume is a fraction from 0 to 1, for example 7 of a maximum of 15 gives about 0.47.
    // coerceAtLeast(1) avoids dividing by a zero maximum.
    val volume = remember {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mutableStateOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
            audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1))
    }
    // Remembered without keys, so it is built once. It gets the state holders rather than their
    // values, so its writes reach the same brightness, volume and feedback state the screen reads.
    val gestureHandler = remember {
        BrightnessVolumeGestureHandler(isLocked, context, scope, brightness, gestureFeedback, volume)
    }
    // A new non-null value cancels the running reset and starts GestureFeedbackReset(...)() again,
    // so the reset follows the latest gesture; the seek flash works the same way.
    LaunchedEffect(gestureFeedback.value) { if (gestureFeedback.value != null) GestureFeedbackReset(gestureFeedback)() }
    LaunchedEffect(seekFlash.value) { if (seekFlash.value != null) SeekFlashReset(seekFlash)() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // useController = false hides PlayerView's own controls, since this screen draws its own.
        // update runs on recomposition and attaches the current player, which may still be null.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false } },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize()
        )
        // Drags set brightness (left) and volume (right); a tap shows/hides the controls and a
        // double tap seeks 10 s on its side.
        Box(
            Modifier.fillMaxSize()
                .pointerInput(isLocked.value, gestureHandler)
                .pointerInput(isLocked.value, player) {
                    // Both pointer blocks, including gestureHandler, restart when isLocked
                    // changes. While the screen is locked, this block returns at once, so taps and
                    // double taps do nothing.
                    if (isLocked.value) return@pointerInput
                    // A double tap seeks from the current position. For example, a backward double
                    // tap at 5 s asks for -5000 ms, and coerceAtLeast makes that 0.
                    detectTapGestures(
                        onTap = { showControls.value = !showControls.value },
                        onDoubleTap = { offset ->
                            val forward = offset.x > size.width / 2
                            player?.seekTo((player.currentPosition + if (forward) 10_000 else -10_000).coerceAtLeast(0L))
                            seekFlash.value = if (forward) SeekFlash.Forward else SeekFlash.Backward
                        }
                    )
                }
        )

        // The spinner shows during the model's loading and also during player buffering; an error
        // text can show on top of it.
        if (isLoading || isBuffering.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = accentPrimary)
        }
        error?.let { Text(it, color = textHigh, modifier = Modifier.align(Alignment.Center).padding(24.dp)) }
        seekFlash.value?.let {
            Text(
                if (it == SeekFlash.Forward) "+10s" else "-10s", color = textHigh, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(if (it == SeekFlash.Forward) Alignment.CenterEnd else Alignment.CenterStart).padding(48.dp)
            )
        }
        gestureFeedback.value?.let {
            // The when covers both feedback kinds. The 0–1 value is shown as a whole percent, so
            // 0.47 reads "47%".
            val text = when (it) {
                is GestureFeedback.Brightness -> "Brightness ${(it.value * 100).toInt()}%"
                is GestureFeedback.Volume -> "Volume ${(it.value * 100).toInt()}%"
            }
            Text(text, color = textHigh, modifier = Modifier.align(Alignment.TopCenter).padding(24.dp))
        }

        // While locked, only the unlock button is drawn, whatever showControls holds.
        if (isLocked.value) {
            IconButton(onClick = { isLocked.value = false }, Modifier.align(Alignment.CenterStart).padding(16.dp)) {
                Icon(Icons.Default.LockOpen, "Unlock", tint = textHigh)
            }
        } else if (showControls.value) {
            Row(Modifier.fillMaxWidth().align(Alignment.TopStart).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textHigh) }
                Column(Modifier.weight(1f)) {
                    Text(title, color = textHigh, fontWeight = FontWeight.Bold)
                    episodeInfo?.let { Text(it, color = textMed) }
                }
                IconButton(onClick = { isLocked.value = true }) { Icon(Icons.Default.Lock, "Lock", tint = textHigh) }
                IconButton(onClick = { showSettings.value = true }) { Icon(Icons.Default.Settings, "Settings", tint = textHigh) }
            }
            IconButton(
                onClick = { if (isPlaying.value) player?.pause() else player?.play() },
                modifier = Modifier.align(Alignment.Center).size(64.dp)
            ) {
                Icon(
                    if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    if (isPlaying.value) "Pause" else "Play", tint = textHigh, modifier = Modifier.size(48.dp)
                )
            }
            // Shown only while the model has a next episode id. A click plays it whatever the
            // autoplay setting is.
            if (nextEpisodeId != null) {
                Button(
                    onClick = { vm.playNextEpisode() },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentPrimary)
                ) {
                    Icon(Icons.Default.SkipNext, null)
                    Text("Next Episode")
                }
            }
        }

        // Settings, speed and quality panels; a tap outside closes them.
        if (showSettings.value || showSpeedPicker.value || showQuality.value) {
            // The scrim lies over everything drawn before it, so it takes the taps. Any tap on it
            // clears all three panel flags.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable {
                showSettings.value = false; showSpeedPicker.value = false; showQuality.value = false
            })
            Column(
                Modifier.align(Alignment.CenterEnd).width(300.dp).background(bgSurface)
                    .verticalScroll(rememberScrollState()).padding(vertical = 8.dp)
            ) {
                // The first set flag wins: settings, then speed, then quality.
                // SettingsPanelContent gets the flag holders so it can switch to the other panels,
                // and a null URL is passed as an empty string.
                when {
                    showSettings.value -> SettingsPanelContent(
                        streams, playbackSpeed, showSettings, showSpeedPicker, streamUrl ?: "", showQuality
                    )
                    showSpeedPicker.value -> SpeedPanelContent(playbackSpeed, showSpeedPicker)
                    else -> QualityPanelContent(streams, streamUrl ?: "", { vm.selectStream(it) }, showQuality)
                }
            }
        }
    }
}

/*
 * Shows the app's name centred on the deep background, then calls onStart() once after a
 * 1.2-second pause.
 */
package com.garvivex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.textHigh
import kotlinx.coroutines.delay

/**
 * The app's name on the dark background; onStart() runs after a short pause.
 */
@Composable
fun SplashScreen(onStart: () -> Unit) {
    // Keyed on Unit, so the pause and onStart() happen once per entry into composition. If the
    // splash leaves composition first, the coroutine is cancelled and onStart() is never called.
    LaunchedEffect(Unit) {
        delay(1200)
        onStart()
    }
    // Fills the screen so the background covers it during the pause.
    Box(Modifier.fillMaxSize().background(bgDeep), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.app_name), color = textHigh, fontSize = 34.sp, fontWeight = FontWeight.Black)
    }
}

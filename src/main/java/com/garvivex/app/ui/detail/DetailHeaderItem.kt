/*
 * Draws the 400dp-tall top of a movie detail list: a cropped backdrop image, a gradient over it,
 * and a circular back button. The class is built with the movie detail and a back callback. Its
 * invoke is called as a composable inside a lazy list item to emit the layout. Children of the
 * outer Box stack in order, so the image is drawn first and the gradient over it. The button comes
 * last, on top, where it takes taps.
 */
package com.garvivex.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garvivex.app.data.api.RetrofitClient
import com.garvivex.app.data.model.MovieDetail
import com.garvivex.app.ui.theme.borderSubtle
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.textHigh

/**
 * The backdrop URL is not stored; it is worked out inside invoke each time it composes, so it
 * always matches this detail.
 */
class DetailHeaderItem(
    private val detail: MovieDetail,
    private val onBack: () -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The fixed 400dp height bounds every fillMaxSize child below, so the image and gradient
        // cover exactly this area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(400.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Backdrop image — prefer stills.url, fall back to cover.url
            val backdropUrl = (detail.stills?.url ?: detail.cover?.url)?.let {
                // Paths starting with "proxy.php" are relative, so the site root is prepended; other
                // URLs pass unchanged. Null when neither stills nor cover has a URL.
                if (it.startsWith("proxy.php")) {
                    "${RetrofitClient.SITE_URL}$it"
                } else {
                    it
                }
            }
            // Crop scales the image to cover the whole box and trims what spills over. The
            // gradient after it starts at 80 pixels, so the band above that line gets only its
            // plain dark tint.
            AsyncImage(
                model = backdropUrl,
                contentDescription = detail.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Vertical gradient: dark tint -> bgDeep at 70% opacity -> bgDeep
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color(0x44000000),
                                bgDeep.copy(alpha = .7f),
                                bgDeep
                            ),
                            startY = 80f
                        )
                    )
            )

            // Back button — 40dp circle, top-start, status bar padding + 8dp
            val statusBarPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
            // Padding comes before size, so the full 40dp circle sits below the status bar inset
            // plus 8dp; a 24dp inset puts its top edge 32dp down. Clip comes before clickable so
            // the press ripple stays inside the circle.
            Box(
                modifier = Modifier
                    .padding(start = 12.dp, top = statusBarPadding + 8.dp)
                    .align(Alignment.TopStart)
                    .size(40.dp)
                    .background(Color(0x99000000), CircleShape)
                    .border(1.dp, borderSubtle, CircleShape)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                // Centred by the parent, the 20dp icon leaves 10dp on each side within the 40dp
                // circle.
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(20.dp),
                    tint = textHigh
                )
            }
        }
    }
}

/*
 * Draws a settings row that, when clicked, builds a plain-text send intent with a subject and
 * message and hands it to the system share chooser.
 */
package com.garvivex.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable

internal class ShareRowItem(private val context: Context) {
    @Composable
    fun LazyItemScope.Content() {
        ActionRow(icon = Icons.Default.Share, title = "Share PicaMovies", subtitle = "Tell your friends about PicaMovies", onClick = {
                    val share = Intent(Intent.ACTION_SEND).apply {
                        // A text/plain type lets any app that accepts plain text appear in the
                        // chooser.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Watch movies on PicaMovies!")
                        putExtra(Intent.EXTRA_TEXT, "Check out PicaMovies — stream the world! https://movieapp.example")
                    }
                    context.startActivity(Intent.createChooser(share, "Share PicaMovies"))
                })
    }
}

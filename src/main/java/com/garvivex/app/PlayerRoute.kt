/*
 * Reads the stream id from the "subjectId" argument and URL-decodes it, undoing the encoding that
 * DetailRoute applies. The title and episode count come from the previous entry's saved state.
 * Without them, it falls back to a fixed title and 0 episodes.
 */
package com.garvivex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvivex.app.ui.player.PlayerScreen
import java.net.URLDecoder

@Composable
fun PlayerRoute(
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
    navController: NavHostController
) {
    val rawStreamId = entry.arguments?.getString("subjectId") ?: return
    val streamId = URLDecoder.decode(rawStreamId, "UTF-8")
    // When the player is opened from detail, this is the detail entry, which is where
    // DetailRoute's onRememberTitle wrote the values.
    val prevEntry = navController.previousBackStackEntry
    val movieTitle = prevEntry?.savedStateHandle?.get<String>("movieTitle") ?: "PicaMovies"
    val totalEp = prevEntry?.savedStateHandle?.get<Int>("totalEpisodes") ?: 0
    PlayerScreen(
        externalId = streamId,
        movieTitle = movieTitle,
        totalEpisodes = totalEp,
        onBack = {
            navController.popBackStack()
        }
    )
}

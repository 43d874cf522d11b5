/*
 * Opens the player for a downloaded file taken from the current back-stack entry's arguments.
 */
package com.garvivex.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.garvivex.app.ui.player.PlayerScreen

// Plays a downloaded file: the uri goes straight to the player, with no stream look-up.
@Composable
fun PlayerLocalRoute(navController: NavHostController) {
    val args = navController.currentBackStackEntry?.arguments
    // Without a uri argument nothing is drawn. The same uri also serves as externalId, and zero
    // episodes are passed because a local file has none.
    val uri = args?.getString("uri") ?: return
    PlayerScreen(
        externalId = uri,
        movieTitle = args.getString("title") ?: "PicaMovies",
        totalEpisodes = 0,
        onBack = { navController.popBackStack() },
        localUri = uri
    )
}

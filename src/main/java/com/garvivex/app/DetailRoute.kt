/*
 * Reads the detail destination's arguments and wires the detail screen's callbacks to navigation.
 * Playing a stream opens the player route with the id URL-encoded, remembering a title writes it
 * into this entry's saved state for PlayerRoute to read, and back pops the stack.
 */
package com.garvivex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvivex.app.ui.detail.DetailScreen
import java.net.URLEncoder

@Composable
fun DetailRoute(
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
    navController: NavHostController
) {
    // Without a subjectId nothing is composed, because the function returns early.
    val subjectId = entry.arguments?.getString("subjectId") ?: return
    val altIdsRaw = entry.arguments?.getString("altIds") ?: ""
    // Example: "a||b|" splits into ["a", "", "b", ""] and the filter leaves ["a", "b"]. A missing
    // or blank argument gives an empty list.
    val alternateIds = if (altIdsRaw.isBlank()) emptyList() else altIdsRaw.split("|").filter { it.isNotBlank() }

    DetailScreen(
        subjectId = subjectId,
        alternateFetchIds = alternateIds,
        onPlayStream = { streamId ->
            navController.navigate("player/${URLEncoder.encode(streamId, "UTF-8")}")
        },
        onRememberTitle = { title, totalEp ->
            // Store movie title and episode count for player
            navController.currentBackStackEntry?.savedStateHandle?.apply {
                set("movieTitle", title)
                set("totalEpisodes", totalEp)
            }
        },
        onBackClick = {
            navController.popBackStack()
        }

    )
}

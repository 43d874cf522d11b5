/*
 * Connects the Downloads tab to the local player route by turning a finished file into a
 * navigation path.
 */
package com.garvivex.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.garvivex.app.ui.downloads.DownloadsScreen

@Composable
fun DownloadsRoute(navController: NavHostController) {
    // A finished file plays in the local player; uri (a file:// Uri) and title are URL-encoded.
    DownloadsScreen(onPlay = { item ->
        navController.navigate(
            "player_local?uri=${Uri.encode(Uri.fromFile(item.file).toString())}&title=${Uri.encode(item.title)}"
        )
    })
}

/*
 * Builds the app's root screen. It first reads the app's version code and hands it to
 * RetrofitClient. It then starts a single update check and puts the navigation content inside a
 * dark-themed scaffold whose bottom bar follows the current route. The update view model's
 * updateData drives a dialog drawn over everything. Because the remembered version code feeds both
 * the client and the check, it is in place before the first request goes out.
 */
package com.garvivex.app

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garvivex.app.data.api.RetrofitClient
import com.garvivex.app.ui.update.UpdateViewModel
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.bgCard
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.bgSurface
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textMed

/**
 * The app's frame: the dark theme, the update check and the scaffold with the bottom bar around
 * the navigation graph.
 */
@Composable
fun AppContent(lastCrash: String?, prefs: SharedPreferences) {
    val context = LocalContext.current
    // The app's own version code, also sent by AuthInterceptor, so it is set before any request.
    val versionCode = remember {
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        ).toInt().also { RetrofitClient.appVersionCode = it }
    }
    val updateViewModel: UpdateViewModel = viewModel()
    // Keyed on Unit, so the check runs once when AppContent enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { runUpdateCheck(updateViewModel, versionCode) }
    val update by updateViewModel.updateData.collectAsState()

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accentPrimary, background = bgDeep, surface = bgSurface,
            surfaceContainer = bgCard, onBackground = textHigh, onSurface = textHigh
        )
    ) {
        val navController = rememberNavController()
        // Read as state, so each navigation recomposes the bottom bar with the new route;
        // backStackEntry is null before the graph has a destination.
        val backStackEntry by navController.currentBackStackEntryAsState()
        // Remembered with no keys, so the scaffold content is built once and keeps the lastCrash,
        // navController and prefs it first received. Only the bottom bar changes as routes change.
        val content = remember { MainActivityScaffoldContent(lastCrash, navController, prefs) }
        Scaffold(
            containerColor = bgDeep,
            bottomBar = { MainActivityBottomBar(backStackEntry?.destination?.route, navController) }
        ) { innerPadding -> content(innerPadding) }

        // The dialog shows whenever updateData holds a value and vanishes when it is null. Update
        // fires ACTION_VIEW on updateUrl and leaves the dialog up. Later and taps outside call
        // dismiss() only when isRequired is false; a required update has no dismiss button at all.
        update?.let { data ->
            // A required update can't be dismissed.
            AlertDialog(
                onDismissRequest = { if (!data.isRequired) updateViewModel.dismiss() },
                title = { Text("Update available: ${data.latestVersionName}", color = textHigh) },
                text = { Text(data.releaseNotes, color = textMed) },
                confirmButton = {
                    TextButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data.updateUrl)))
                    }) { Text("Update", color = accentPrimary) }
                },
                dismissButton = if (data.isRequired) null else {
                    { TextButton(onClick = { updateViewModel.dismiss() }) { Text("Later", color = textMed) } }
                },
                containerColor = bgSurface
            )
        }
    }
}

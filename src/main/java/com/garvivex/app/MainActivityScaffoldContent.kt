/*
 * Chooses what fills the main scaffold's body: a crash report screen when the previous run left a
 * crash text, otherwise the app's navigation graph. The crash text, navigation controller and
 * preferences arrive through the constructor and are only read here, apart from the Clear button,
 * which wipes the preferences. In the normal branch a single search view model is created once,
 * outside every destination, and handed to both the home and search routes. Routes without their
 * own animations use the host's fades, while the detail and player routes set slide transitions of
 * their own.
 */
package com.garvivex.app

import android.content.SharedPreferences
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.garvivex.app.ui.search.SearchViewModel
import com.garvivex.app.ui.settings.SettingsScreen
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.accentRed
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.textMed

/**
 * Holds no Compose state of its own, so which branch is shown depends only on the constructor
 * values each time invoke runs.
 */
internal class MainActivityScaffoldContent(
    private val lastCrash: String?,
    private val navController: NavHostController,
    private val prefs: SharedPreferences
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        if (lastCrash != null) {
            // A crash report from the previous run is shown instead of the app
            Column(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize()
                    .background(bgDeep)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
            ) {
                Text(
                    "APP CRASHED",
                    color = accentRed,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { prefs.edit().clear().apply() },
                    colors = ButtonDefaults.buttonColors(containerColor = accentPrimary)
                ) {
                    Text("Clear")
                }
                Spacer(Modifier.height(12.dp))
                // Shown last and inside the scrolling column, so a long stack trace can be read in
                // full under the heading and button.
                Text(
                    lastCrash,
                    color = textMed,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            // Obtained outside any destination, so it is not scoped to a back stack entry, and
            // home and search share one instance and its state.
            val searchViewModel: SearchViewModel = viewModel()
            // Default fades are 220 ms in and 180 ms out, used by home, search, settings,
            // downloads and the local player, which declare no transitions.
            NavHost(
                navController = navController,
                startDestination = "home",
                modifier = Modifier.fillMaxSize(),
                enterTransition = { fadeIn(tween(220)) },
                exitTransition = { fadeOut(tween(180)) },
                popEnterTransition = { fadeIn(tween(220)) },
                popExitTransition = { fadeOut(tween(180)) }
            ) {
                composable("home") {
                    HomeRoute(this, it, navController, searchViewModel)
                }
                composable("search") {
                    SearchRoute(searchViewModel, navController)
                }
                composable("settings") {
                    SettingsScreen()
                }
                composable("downloads") {
                    DownloadsRoute(navController)
                }
                // Both query arguments are declared as strings, but the route receives only the
                // controller, not the back stack entry.
                composable(
                    "player_local?uri={uri}&title={title}",
                    arguments = listOf(
                        navArgument("uri") { type = NavType.StringType },
                        navArgument("title") { type = NavType.StringType }
                    )
                ) {
                    PlayerLocalRoute(navController)
                }
                // The empty default for altIds lets a plain path such as detail/42 match without
                // the query part.
                composable(
                    "detail/{subjectId}?altIds={altIds}",
                    arguments = listOf(
                        navArgument("subjectId") { type = NavType.StringType },
                        navArgument("altIds") {
                            type = NavType.StringType
                            defaultValue = ""
                        }
                    ),
                    enterTransition = {
                        slideInHorizontally(spring(1.0f, 400.0f)) { it } +
                            fadeIn(tween(200))
                    },
                    exitTransition = {
                        slideOutHorizontally(tween(280)) { -it / 4 } +
                            fadeOut(tween(200))
                    },
                    popEnterTransition = {
                        slideInHorizontally(tween(280)) { -it / 4 } +
                            fadeIn(tween(200))
                    },
                    popExitTransition = {
                        slideOutHorizontally(spring(1.0f, 400.0f)) { it } +
                            fadeOut(tween(200))
                    }
                ) {
                    // The first argument is the animated content scope and the second is the back
                    // stack entry carrying subjectId and altIds.
                    DetailRoute(this, it, navController)
                }
                composable(
                    "player/{subjectId}",
                    arguments = listOf(
                        navArgument("subjectId") { type = NavType.StringType }
                    ),
                    enterTransition = {
                        slideInVertically(spring(1.0f, 400.0f)) { it } +
                            fadeIn(tween(200))
                    },
                    exitTransition = {
                        slideOutVertically(spring(1.0f, 400.0f)) { it } +
                            fadeOut(tween(150))
                    },
                    popEnterTransition = { EnterTransition.None },
                    popExitTransition = {
                        slideOutVertically(spring(1.0f, 400.0f)) { it } +
                            fadeOut(tween(150))
                    }
                ) {
                    PlayerRoute(this, it, navController)
                }
            }
        }
    }
}

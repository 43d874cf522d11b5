/*
 * Maps home screen actions to navigation. A detail click opens "detail/<id>" with the id inserted
 * unencoded. Search and genre clicks both open the search tab with the same tab-switch options
 * that the bottom bar uses. A genre click first stores the choice in the shared SearchViewModel,
 * so the search screen finds it already set.
 */
package com.garvivex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvivex.app.ui.home.HomeScreen
import com.garvivex.app.ui.search.SearchViewModel

@Composable
fun HomeRoute(
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    searchViewModel: SearchViewModel
) {
    HomeScreen(
        onDetailClick = { subjectId ->
            navController.navigate("detail/$subjectId")
        },
        onSearchClick = {
            navController.navigate("search") {
                // Pops back to the start destination and saves the popped entries' state.
                // launchSingleTop keeps a second search entry off the top, and restoreState brings
                // back search's earlier saved state.
                popUpTo(navController.graph.startDestinationId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        },
        onGenreClick = { tabId, genre ->
            searchViewModel.preSelect(tabId, genre)
            navController.navigate("search") {
                // The same options as onSearchClick. preSelect has already run by this point, so
                // the restored or new search screen sees the selection.
                popUpTo(navController.graph.startDestinationId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    )
}

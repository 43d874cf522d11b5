/*
 * Shows the bottom bar only on tab routes, because null and other routes are not in TABS. Tab
 * clicks pop back to the start destination and save and restore each tab's state, so tabs never
 * pile up on the back stack.
 */
package com.garvivex.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun MainActivityBottomBar(currentRoute: String?, navController: NavHostController) {
    if (currentRoute in TABS) {
        CineBottomNav(currentRoute = currentRoute ?: "home") { route ->
            navController.navigate(route) {
                popUpTo(navController.graph.startDestinationId) {
                    saveState = true
                }
                launchSingleTop = true
                restoreState = true
            }
        }
    }
}

/*
 * Shows the search screen and sends a picked result to "detail/" with the args string it supplies.
 */
package com.garvivex.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.garvivex.app.ui.search.SearchScreen
import com.garvivex.app.ui.search.SearchViewModel

@Composable
fun SearchRoute(searchViewModel: SearchViewModel, navController: NavHostController) {
    // The shared view model keeps the query and category across tab switches.
    SearchScreen(searchViewModel, onDetailClick = { args -> navController.navigate("detail/$args") })
}

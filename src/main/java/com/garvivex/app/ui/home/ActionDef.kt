/*
 * Each invoke() suspends while fetching Action movies from the view model's repository, with fixed
 * arguments 2 and 1.
 */
package com.garvivex.app.ui.home

class ActionDef(private val viewModel: HomeViewModel) { suspend fun invoke() = viewModel.repository.getFilteredMovies(2, "Action", 1) }

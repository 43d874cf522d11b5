/*
 * Each invoke() suspends while fetching Anime movies from the view model's repository, with fixed
 * arguments 2 and 1.
 */
package com.garvivex.app.ui.home

class AnimeDef(private val viewModel: HomeViewModel) { suspend fun invoke() = viewModel.repository.getFilteredMovies(2, "Anime", 1) }

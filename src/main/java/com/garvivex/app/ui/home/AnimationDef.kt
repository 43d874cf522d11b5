/*
 * Each invoke() suspends while fetching Animation movies from the view model's repository, with
 * fixed arguments 2 and 1.
 */
package com.garvivex.app.ui.home

class AnimationDef(private val viewModel: HomeViewModel) { suspend fun invoke() = viewModel.repository.getFilteredMovies(2, "Animation", 1) }

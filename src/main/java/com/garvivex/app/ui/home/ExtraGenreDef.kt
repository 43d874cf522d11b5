/*
 * Fetches movies for whatever genre string the constructor receives, with arguments 2 and 1.
 */
package com.garvivex.app.ui.home

class ExtraGenreDef(private val viewModel: HomeViewModel, private val genre: String) { suspend fun invoke() = viewModel.repository.getFilteredMovies(2, genre, 1) }

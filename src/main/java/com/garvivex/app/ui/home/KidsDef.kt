/*
 * Each invoke() fetches home sections with arguments 8 and 1, not getFilteredMovies.
 */
package com.garvivex.app.ui.home

class KidsDef(private val viewModel: HomeViewModel) { suspend fun invoke() = viewModel.repository.getHomeSections(8, 1) }

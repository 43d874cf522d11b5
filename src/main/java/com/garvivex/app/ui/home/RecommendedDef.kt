/*
 * Each invoke() fetches home sections with arguments 1 and 1 from the repository.
 */
package com.garvivex.app.ui.home

class RecommendedDef(private val viewModel: HomeViewModel) { suspend fun invoke() = viewModel.repository.getHomeSections(1, 1) }

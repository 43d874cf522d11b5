/*
 * Adds a suspending HomeViewModel call fetching home sections from repository with fixed
 * arguments.
 */
package com.garvivex.app.ui.home

import com.garvivex.app.data.model.ApiResponse

internal suspend fun HomeViewModel.loadTrending(): ApiResponse = repository.getHomeSections(2, 1)

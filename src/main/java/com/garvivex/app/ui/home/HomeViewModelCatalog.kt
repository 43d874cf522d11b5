/*
 * Adds a suspending HomeViewModel call that returns the catalog from ugRepository unchanged.
 */
package com.garvivex.app.ui.home

import com.garvivex.app.data.model.UgCategory

internal suspend fun HomeViewModel.loadCatalog(): List<UgCategory> = ugRepository.getCatalog()

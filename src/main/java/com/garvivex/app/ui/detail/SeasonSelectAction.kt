/*
 * Wraps a season number into a no-argument action that calls updateSelectedSeason with the shared
 * state.
 */
package com.garvivex.app.ui.detail

import androidx.compose.runtime.MutableState

private fun SeasonSelectAction(season: Int, selectedSeason: MutableState<Int>) =
    { updateSelectedSeason(selectedSeason, season) }

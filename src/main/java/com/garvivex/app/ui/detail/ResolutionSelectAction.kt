/*
 * Zero-argument callback that, when run, passes its row's resolution to the selection handler.
 */
package com.garvivex.app.ui.detail

import com.garvivex.app.data.model.ResolutionRow

private class ResolutionSelectAction(
    private val onSelectResolution: (Int) -> Unit,
    private val row: ResolutionRow
) : () -> Unit {

    override fun invoke() {
        onSelectResolution(row.resolution)
    }
}

/*
 * Maps a list position to the key of the row there; an out-of-range index throws.
 */
package com.garvivex.app.ui.detail

import com.garvivex.app.data.model.ResolutionRow

class ItemKeyLookup(
    private val key: (ResolutionRow) -> Any,
    private val items: List<ResolutionRow>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}

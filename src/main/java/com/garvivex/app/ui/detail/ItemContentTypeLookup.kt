/*
 * Maps a list position to the content type of the row there, using the given function.
 */
package com.garvivex.app.ui.detail

import com.garvivex.app.data.model.ResolutionRow

class ItemContentTypeLookup(
    private val contentType: (ResolutionRow?) -> Any?,
    private val items: List<ResolutionRow>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a list index to the key of the item stored there.
 */
package com.garvivex.app.ui.detail

class SeasonTabKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

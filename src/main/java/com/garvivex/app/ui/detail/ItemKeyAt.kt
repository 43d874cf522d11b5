/*
 * Turns a per-item key function and a list into a lookup by index.
 */
package com.garvivex.app.ui.detail

private fun ItemKeyAt(key: (Any) -> Any,  items: List<Any>) = { index: Int -> key(items[index]) }

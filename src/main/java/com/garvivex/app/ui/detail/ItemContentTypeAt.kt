/*
 * Turns a per-item contentType function and a list into a lookup by index.
 */
package com.garvivex.app.ui.detail

private fun ItemContentTypeAt(contentType: (Any) -> Any,  items: List<Any>) = { index: Int -> contentType(items[index]) }

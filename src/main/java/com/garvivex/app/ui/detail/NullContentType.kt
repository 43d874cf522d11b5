/*
 * Holds a content-type function that ignores its argument and always returns null.
 */
package com.garvivex.app.ui.detail

private val NullContentType: (Any?) -> Nothing? = { null }

/*
 * Content-type function that ignores its item and always returns null.
 */
package com.garvivex.app.ui.detail

object SeasonTabNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

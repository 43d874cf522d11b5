/*
 * Content-type function that returns null for every row, including a null row.
 */
package com.garvivex.app.ui.detail

import com.garvivex.app.data.model.ResolutionRow

object NoContentType : (ResolutionRow?) -> Any? {

    override fun invoke(row: ResolutionRow?): Any? = null
}

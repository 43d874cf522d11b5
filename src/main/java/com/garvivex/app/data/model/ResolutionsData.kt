/*
 * Holds a nullable list of ResolutionRow entries, used as ResolutionsResponse's data.
 */
package com.garvivex.app.data.model

data class ResolutionsData(val resolutions: List<ResolutionRow>?)

/*
 * Describes one staff member by a required id and name, with an optional character and avatar URL.
 */
package com.garvivex.app.data.model

data class StaffMember(
    val staffId: String,
    val name: String,
    val character: String?,
    val avatarUrl: String?
)

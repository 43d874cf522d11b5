package com.garvivex.app.data.model

// ── Ugandan content ───────────────────────────────────────────────────────────
data class UgCatalogResponse(
    val code: Int,
    val message: String?,
    val data: UgCatalogData?
)

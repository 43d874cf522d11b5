/*
 * Holds one downloaded file with its title, byte size and optional poster URL.
 */
package com.garvivex.app.ui.downloads

import java.io.File

/**
 * Equality and hashing compare all four properties, including the File path.
 */
data class DownloadItem(
    val file: File,
    val title: String,
    val sizeBytes: Long,
    val posterUrl: String?
)

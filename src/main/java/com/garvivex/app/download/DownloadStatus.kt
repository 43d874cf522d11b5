/*
 * Lists the three states a download can be in: downloading, paused or failed.
 */
package com.garvivex.app.download

enum class DownloadStatus { DOWNLOADING, PAUSED, FAILED }

/*
 * Starts one download at the chosen resolution and reports the returned Result with a toast.
 * onDismiss runs only on success, so the caller's UI stays open after a failure. The busy flag is
 * set before the request and cleared after both result branches.
 */
package com.garvivex.app.download

import android.content.Context
import android.widget.Toast

// ── Private coroutine helpers run from the download buttons' onClick ──
private suspend fun downloadSingle(
    context          : Context,
    title            : String,
    subjectId        : String,
    posterUrl        : String,
    downloading      : (Boolean) -> Unit,
    chosenResolution : Int,
    onDismiss        : () -> Unit,
) {
    downloading(true)
    val result = CineDownloadManager.download(
        context,
        DownloadRequest(
            title        = title,
            subjectId    = subjectId,
            resolution   = chosenResolution,
            posterUrl    = posterUrl,
        ),
    )
    result.onSuccess {
        Toast.makeText(context, "Download started! Check notification bar.", Toast.LENGTH_LONG).show()
        onDismiss()
    }
    // The failure toast shows the exception's message.
    result.onFailure { e ->
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
    downloading(false)
}

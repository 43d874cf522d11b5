/*
 * Draws the inside of a bulk-download button row. While a download is being queued it shows only a
 * small spinner; otherwise it shows a download icon, a gap and a bold label picked by scope mode.
 * As a RowScope extension it must be called inside a Row content lambda, and every part is tinted
 * bgDeep.
 */
package com.garvivex.app.download

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvivex.app.ui.theme.bgDeep

// ── Private sub-composables, one per button state ────────────────
@Composable
private fun RowScope.DownloadBulkButton(
    downloading          : Boolean,
    totalEpForRes        : Int,
    scopeMode            : String,
    chosenSeason        : Int,
) {
    // The spinner takes the place of both icon and label, so the button shows no text while busy.
    if (downloading) {
        CircularProgressIndicator(
            modifier    = Modifier.size(20.dp),
            color       = bgDeep,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            Icons.Default.Download,
            contentDescription = null,
            modifier           = Modifier.size(18.dp),
            tint               = bgDeep,
        )
        Spacer(Modifier.width(8.dp))
        // Only "season" and "episode" are matched, and any other string falls to the all-episodes
        // text. For example, 24 gives "Download All (24 eps)".
        val label = when (scopeMode) {
            "season"  -> "Download Season $chosenSeason"
            "episode" -> "Download Episode"
            else      -> "Download All ($totalEpForRes eps)"
        }
        Text(
            label,
            color      = bgDeep,
            fontSize   = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

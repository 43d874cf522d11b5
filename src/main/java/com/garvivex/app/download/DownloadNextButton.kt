/*
 * Draws the inside of the first-step download button, showing a spinner while busy. Otherwise it
 * shows an icon and a label that depends on whether the title is a series. A series gets a prompt
 * to move on to choosing episodes, and a movie gets a direct download label.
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

@Composable
private fun RowScope.DownloadNextButton(isSeries: Boolean, downloading: Boolean) {
    // The spinner replaces icon, gap and label entirely.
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
        // isSeries alone picks the label, and no count or season is shown at this step.
        Text(
            if (isSeries) "Next: Choose Episodes →" else "Download Movie",
            color      = bgDeep,
            fontSize   = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

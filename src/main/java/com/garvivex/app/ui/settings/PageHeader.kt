/*
 * Draws a screen's title in bold headline type, with a subtitle in smaller, medium-toned body text
 * just under it, inset 20 dp from both sides.
 */
package com.garvivex.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textMed

// ── Page header: a screen's title with a line under it ────────────────────────
@Composable
fun PageHeader(title: String, subtitle: String) {
    // The bottom padding is only 4 dp, so the content that follows sits close under the subtitle.
    Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 4.dp)) {
        Text(title, color = textHigh, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(subtitle, color = textMed, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 2.dp))
    }
}

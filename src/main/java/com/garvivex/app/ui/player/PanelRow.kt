/*
 * Draws one row of a player settings panel. The row has an optional leading icon, then a label
 * with an optional smaller sublabel under it, then an optional trailing value and a check mark.
 * The whole padded row is the click target, and checked also turns the label to the accent colour.
 */
package com.garvivex.app.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textLow
import com.garvivex.app.ui.theme.textMed

// One clickable row of the player's settings, speed and quality panels.
@Composable
fun PanelRow(
    icon: ImageVector? = null,
    label: String,
    value: String? = null,
    sublabel: String? = null,
    checked: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            // The null content description leaves the icon out of accessibility, so the label
            // alone names the row.
            Icon(icon, null, tint = textMed)
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1f makes the text column take all the width left after the icon, which pushes the
        // value and the check mark to the row's right edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = if (checked) accentPrimary else textHigh)
            if (sublabel != null) Text(sublabel, color = textLow, fontSize = 12.sp)
        }
        if (value != null) Text(value, color = textMed)
        if (checked) Icon(Icons.Default.Check, "Selected", tint = accentPrimary)
    }
}

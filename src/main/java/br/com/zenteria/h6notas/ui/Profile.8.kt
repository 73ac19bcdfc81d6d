package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settings section: an upper-case caption followed by a card holding the section's rows.
@Composable
private fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Kotlin's uppercase() ignores the device locale, so a caption is cased the same on every
    // device.
    Text(
        title.uppercase(), Modifier.padding(start = 6.dp, top = 18.dp, bottom = 8.dp),
        color = p.muted, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp
    )
    // Content runs in this Column's scope, so a section's rows stack vertically inside the card.
    Column(
        Modifier
            .fillMaxWidth()
            .card(22.dp, p)
    ) { content() }
}

// Settings row with a trailing switch; tapping the row flips the value as well.
@Composable
private fun Toggle(
    icon: ImageVector,
    title: String,
    iconColor: Color,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Checked is not stored here. The switch and a tap on the row both send the flipped value to
    // onChange, and the caller must pass it back as checked, or nothing on screen changes.
    SetRow(
        icon,
        title,
        iconColor,
        trailing = {
            Switch(
                checked = checked,
                onCheckedChange = onChange,
                colors = SwitchDefaults.colors(checkedTrackColor = H6.Violet),
            )
        },
        onClick = { onChange(!checked) },
    )
}

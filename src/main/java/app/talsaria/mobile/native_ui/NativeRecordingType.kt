/*
 * Draws a small rounded badge naming the recording type that RecordingType.from resolves from the
 * mode string. The text uses the type's tint over a 10% alpha fill of the same tint.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RecordingTypeBadge(mode: String, modifier: Modifier = Modifier) {
    val type = RecordingType.from(mode)
    Surface(modifier = modifier, shape = RoundedCornerShape(5.dp), color = type.tint.copy(alpha = .10f), contentColor = type.tint) {
        // With a single line, a long label cannot make the badge taller.
        Text(type.label, Modifier.padding(horizontal = 7.dp, vertical = 3.dp), fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

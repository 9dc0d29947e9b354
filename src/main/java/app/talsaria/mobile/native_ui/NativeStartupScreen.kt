/*
 * Draws the app's native startup screen and sets up the window it appears in.
 * configureNativeStartupWindow makes the activity edge-to-edge, with both system bars styled from
 * the launch background color. NativeStartupScreen draws a centered brand image and tagline. A
 * capped, scrollable column at the bottom shows either a spinner with a preparing label or, when a
 * message is given, that message with optional action buttons. A footer always closes the column,
 * and every color comes from launch color resources.
 */
package app.talsaria.mobile.native_ui

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.talsaria.mobile.R

internal fun configureNativeStartupWindow(activity: ComponentActivity) = with(activity) {
    val backgroundArgb = ContextCompat.getColor(this, R.color.launch_background)
    // A boolean resource picks the bar style, so the icon contrast is set per configuration rather
    // than in code.
    val systemBarStyle = if (resources.getBoolean(R.bool.launch_light_system_bars)) {
        // The background color is passed as both scrims, so the bars show the launch background
        // even where dark icons are unavailable.
        SystemBarStyle.light(backgroundArgb, backgroundArgb)
    } else {
        SystemBarStyle.dark(backgroundArgb)
    }
    // Both bars get the same style, so they blend into the screen background at top and bottom.
    enableEdgeToEdge(statusBarStyle = systemBarStyle, navigationBarStyle = systemBarStyle)
}

@Composable
internal fun NativeStartupScreen(
    message: String? = null,
    onRetry: (() -> Unit)? = null,
    retryLabel: String = "重新尝试",
    onSecondary: (() -> Unit)? = null,
    onPrivacy: (() -> Unit)? = null,
    privacyLabel: String = "隐私与帮助",
) {
    // These are the same launch color resources used for the window bars, so the screen and the
    // bars match.
    val background = colorResource(R.color.launch_background)
    val ink = colorResource(R.color.launch_ink)
    val secondary = colorResource(R.color.launch_secondary)
    val accent = colorResource(R.color.launch_accent)
    MaterialTheme {
        BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
            Image(
                painter = painterResource(R.drawable.launch_brand),
                contentDescription = stringResource(R.string.launch_brand),
                modifier = Modifier.size(288.dp).align(Alignment.Center),
            )
            // The tagline is centered 96dp below the screen center, which is still inside the
            // 288dp image's area (half its height is 144dp).
            Text(
                stringResource(R.string.launch_tagline),
                modifier = Modifier.align(Alignment.Center).offset(y = 96.dp).padding(horizontal = 24.dp),
                color = secondary,
                fontSize = 15.sp,
                letterSpacing = 2.sp,
                textAlign = TextAlign.Center,
            )
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .heightIn(max = (maxHeight / 2f - 112.dp).coerceAtLeast(48.dp))
                    .verticalScroll(rememberScrollState())
                    .safeDrawingPadding()
                    .padding(horizontal = 24.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Any non-null message, even an empty one, switches the column from the loading
                // state to the message state. Each button appears only when its callback is
                // supplied.
                if (message != null) {
                    Text(message, color = secondary, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 22.sp)
                    if (onRetry != null) {
                        TextButton(
                            onClick = onRetry,
                            modifier = Modifier.heightIn(min = 44.dp),
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = ink.copy(alpha = 0.05f),
                                contentColor = accent,
                            ),
                        ) {
                            Text(retryLabel, modifier = Modifier.padding(horizontal = 14.dp), fontWeight = FontWeight.SemiBold)
                        }
                    }
                    if (onSecondary != null) {
                        // Unlike the other two buttons, this one has a fixed label with no
                        // parameter to change it.
                        TextButton(
                            onClick = onSecondary,
                            colors = ButtonDefaults.textButtonColors(contentColor = accent),
                        ) {
                            Text("重新导入备份")
                        }
                    }
                    if (onPrivacy != null) {
                        TextButton(
                            onClick = onPrivacy,
                            colors = ButtonDefaults.textButtonColors(contentColor = secondary),
                        ) {
                            Text(privacyLabel)
                        }
                    }
                } else {
                    // Spinner and label are exposed as a single accessibility node.
                    Row(
                        modifier = Modifier.semantics(mergeDescendants = true) {},
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = secondary, strokeWidth = 2.dp)
                        Text(stringResource(R.string.launch_preparing), color = secondary, fontSize = 12.sp)
                    }
                }
                // The footer sits outside the if/else, so it shows in both the loading and the
                // message states, always as the column's last item.
                Text(
                    stringResource(R.string.launch_footer),
                    color = secondary,
                    fontSize = 11.sp,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

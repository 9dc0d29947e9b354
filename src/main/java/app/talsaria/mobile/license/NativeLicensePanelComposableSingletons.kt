/*
 * Holds the license panel's fixed labels and icons as composable lambdas, each created once in an
 * object, so callers pass the same instances into slots. Lambdas with a RowScope receiver fit
 * row-style content slots such as button bodies. The rest take no receiver and fit any () -> Unit
 * slot. The text is fixed Chinese copy, and colors come from LicenseText, LicenseSecondaryText or
 * the surrounding content color.
 */
package app.talsaria.mobile.license

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object NativeLicensePanelComposableSingletons {
    /**
     * Without an explicit color, this label takes its color from the enclosing slot's content
     * color.
     */
    val gotItText: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    val checkIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(27.dp)) {
            // The first stroke runs from the upper right (75%, 18%) to the vertex at (28%, 50%);
            // on the 27 dp canvas that is about (20.3, 4.9) dp to (7.6, 13.5) dp.
            drawLine(
                color = LicenseText,
                start = Offset(size.width * 0.75f, size.height * 0.18f),
                end = Offset(size.width * 0.28f, size.height * 0.50f),
                strokeWidth = 2.4.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // The second stroke leaves that same vertex for (75%, 82%), so together the strokes
            // form a left-pointing chevron, and the round caps smooth the shared joint.
            drawLine(
                color = LicenseText,
                start = Offset(size.width * 0.28f, size.height * 0.50f),
                end = Offset(size.width * 0.75f, size.height * 0.82f),
                strokeWidth = 2.4.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }

    /**
     * A 29 dp circle with a 1.8 dp outline, with a centered 20 sp question mark.
     */
    val questionIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(29.dp)
                .border(1.8.dp, LicenseText, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "?", color = LicenseText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * Uses a fixed grey rather than the shared license colors.
     */
    val activationCodeNote: @Composable () -> Unit = {
        Text(
            text = "激活码通常为订单号",
            color = Color(0xFF9A9DA4),
            fontSize = 14.sp,
        )
    }

    val changeActivationCodeText: @Composable RowScope.() -> Unit = {
        Text(
            text = "更换激活码",
            color = LicenseSecondaryText,
        )
    }

    val noActivationCodeText: @Composable RowScope.() -> Unit = {
        Text(
            text = "还没有激活码？联系管理员开通",
            color = LicenseSecondaryText,
        )
    }

    /**
     * No color is set, so it follows whatever content color the hosting slot provides.
     */
    val withdrawPrivacyConsentText: @Composable RowScope.() -> Unit = {
        Text(
            text = "撤回隐私同意",
        )
    }

    val howToGetActivationCodeTitle: @Composable (() -> Unit) = {
        Text(
            text = "如何获取激活码",
            fontWeight = FontWeight.Bold,
        )
    }

    val contactAdminHint: @Composable (() -> Unit) = {
        Text(
            text = "请联系管理员获取激活码。激活时会将激活码与当前设备绑定，使用期间需保持授权服务可连接",
        )
    }
}

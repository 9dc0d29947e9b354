/*
 * Holds composable lambdas for the external scanner settings screen: a padded help text and two
 * button labels. Each is built once as an object field, so callers reuse the same instance.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object NativeExternalScannerSettingsComposableSingletons {
    /**
     * Pads 16 dp on every side and takes its text and colour from the package values ScannerHelp
     * and SettingsMuted.
     */
    internal val scannerHelpText: @Composable () -> Unit = {
        Text(
            text = ScannerHelp,
            modifier = Modifier.padding(16.dp),
            color = SettingsMuted,
        )
    }

    /**
     * The RowScope receiver lets these labels fill a button's row content slot.
     */
    internal val testScannerButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "测试扫码枪")
    }

    internal val backToSettingsButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "返回设置")
    }
}

/*
 * Shares one chevron composable for scan-rule settings rows, passing true to SettingsChevron.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.runtime.Composable

val scanRuleChevronContent: @Composable () -> Unit = {
    SettingsChevron(true)
}

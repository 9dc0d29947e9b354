/*
 * Two fixed Chinese button labels, each a top-level RowScope composable lambda built once and
 * shared.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Reads "read again".
 */
internal val agreementReloadButtonText: @Composable RowScope.() -> Unit = { 
    Text("重新读取")
 }

internal val agreementBackButtonText: @Composable RowScope.() -> Unit = { 
    Text("返回")
 }

/*
 * Compose disposal result that shows the system bars again and restores the saved bars behavior
 * when the effect leaves composition, but only if fullscreen was showing.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class FullscreenRestoreEffect(
    private val showingFullscreen: Boolean,
    private val controller: WindowInsetsControllerCompat,
    private val previousBehavior: Int,
) : DisposableEffectResult {
    override fun dispose() {
        if (showingFullscreen) {
            controller.show(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = previousBehavior
        }
    }
}

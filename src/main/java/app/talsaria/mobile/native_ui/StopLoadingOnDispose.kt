/*
 * A stop-or-dispose effect result that asks the history model to stop loading whenever the
 * lifecycle start-stop effect ends.
 */
package app.talsaria.mobile.native_ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

internal class StopLoadingOnDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val model: HistoryViewModel,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        model.stopLoading()
    }
}

/*
 * Binds a switch generation, the original scanning flag and a baseline into a no-argument check
 * that asks the activity whether that lens switch is still current.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.storage.NativeWorkSettings

private class WorkLensCurrentCheck(
    private val activity: NativeMainActivity,
    private val generation: Long,
    private val originallyScanning: Boolean,
    private val baseline: NativeWorkSettings,
) : () -> Boolean {
    override fun invoke(): Boolean =
        activity.isWorkLensSwitchCurrent(generation, originallyScanning, baseline)
}

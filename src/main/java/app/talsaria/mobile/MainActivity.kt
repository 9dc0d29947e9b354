/*
 * Launch activity that reuses NativeLicenseActivity and turns on the brand at launch.
 */
package app.talsaria.mobile

import app.talsaria.mobile.native_ui.NativeLicenseActivity

class MainActivity : NativeLicenseActivity() {
    override val showBrandOnLaunch: Boolean = true
}

/*
 * A suspend call taking a code, device id and activate flag, returning a LicenseDecision.
 */
package app.talsaria.mobile.license

interface NativeLicenseApi {
    suspend fun request(code: String?, deviceId: String, activate: Boolean): LicenseDecision
}

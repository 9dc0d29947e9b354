package app.talsaria.mobile.license

internal interface NativeLicenseApi {
    suspend fun request(code: String?, deviceId: String, activate: Boolean): LicenseDecision
}

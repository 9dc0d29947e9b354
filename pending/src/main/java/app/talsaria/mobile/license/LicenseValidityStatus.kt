package app.talsaria.mobile.license

internal enum class LicenseValidityStatus {
    VALID,
    EXPIRED,
}

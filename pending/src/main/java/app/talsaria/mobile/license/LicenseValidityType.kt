package app.talsaria.mobile.license

internal enum class LicenseValidityType {
    PERMANENT,
    THREE_DAYS,
}

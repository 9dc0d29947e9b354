package app.talsaria.mobile.license

internal enum class LicensePhase {
    LOADING,
    ACTIVATION_REQUIRED,
    VERIFYING,
    AUTHORIZED,
    BLOCKED,
}

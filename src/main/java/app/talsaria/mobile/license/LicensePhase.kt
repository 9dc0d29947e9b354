/*
 * Five license phases, from loading and verifying to authorized or blocked.
 */
package app.talsaria.mobile.license

enum class LicensePhase {
    LOADING,
    ACTIVATION_REQUIRED,
    VERIFYING,
    AUTHORIZED,
    BLOCKED,
}

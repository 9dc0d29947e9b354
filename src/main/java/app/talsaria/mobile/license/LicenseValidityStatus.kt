/*
 * Two validity states that a parsed license response can carry.
 */
package app.talsaria.mobile.license

enum class LicenseValidityStatus {
    VALID,
    EXPIRED,
}

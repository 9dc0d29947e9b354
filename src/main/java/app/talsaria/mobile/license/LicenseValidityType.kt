/*
 * Two license durations a response can report: permanent or three days.
 */
package app.talsaria.mobile.license

enum class LicenseValidityType {
    PERMANENT,
    THREE_DAYS,
}

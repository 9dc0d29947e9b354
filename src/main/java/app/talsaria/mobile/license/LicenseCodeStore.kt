/*
 * Suspending storage contract for one license code; load may return null.
 */
package app.talsaria.mobile.license

interface LicenseCodeStore {
    suspend fun load(): String?
    suspend fun save(code: String)
}

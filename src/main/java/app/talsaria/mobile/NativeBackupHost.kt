/*
 * Value type holding a backup host's base URL, id and name.
 */
package app.talsaria.mobile

data class NativeBackupHost(val baseUrl: String, val id: String, val name: String)

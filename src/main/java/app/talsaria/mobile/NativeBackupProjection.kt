/*
 * Holds a backup's state string and an optional remote id, null by default.
 */
package app.talsaria.mobile

internal data class NativeBackupProjection(val state: String,
                                           val remoteId: String? = null,
)

/*
 * Imports recordings from app_flutter/recordings.db in the app data directory into the native
 * database, under the recording management lock; close() releases the database lease.
 */
package app.talsaria.mobile.native_db

import android.content.Context
import java.io.File

class NativeRecordingMigrator(context: Context) : AutoCloseable {
    private val databaseLease = NativeRecordingDatabase.acquire(context)
    private val target = databaseLease.database
    private val source = File(context.applicationInfo.dataDir, "app_flutter/recordings.db")

    suspend fun migrate(): LegacyRecordingImportResult = target.withRecordingManagementLock {
        LegacyRecordingImporter(target).migrate(source)
    }

    override fun close() {
        databaseLease.close()
    }
}

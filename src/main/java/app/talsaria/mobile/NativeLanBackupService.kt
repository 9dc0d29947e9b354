/*
 * Reports free storage and carries out the backup screen's actions on the job queue and connection
 * kept in LanBackupStateStore. Saving a pairing puts the access key in the credential store and
 * the rest of the pairing in the connection record. It then moves unfinished jobs to the new
 * computer, all under the store's job lock. Disconnecting clears the connection and key, then
 * cancels scheduled upload work.
 */
package app.talsaria.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import androidx.work.WorkManager
import app.talsaria.mobile.domain.model.BackupSummarySnapshot
import java.time.Instant
import org.json.JSONObject

/**
 * Any exception from the stat lambda, such as one for an unusable path, gives null instead of
 * propagating.
 */
internal fun availableRecordingStorageBytes(
    context: Context,
    availableBytesForPath: (String) -> Long = { path -> StatFs(path).availableBytes },
): Long? = runCatching { availableBytesForPath(context.filesDir.path) }.getOrNull()

/** The backup screen's side of the queue: the paired computer, its credential and manual retries. */
class NativeLanBackupService(context: Context) {
    private val context = context.applicationContext
    private val store = LanBackupStateStore(context)
    private val credentials = LanBackupCredentialStore(context)

    fun summary(): BackupSummarySnapshot = store.summary()

    fun isWifiConnected(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // Gives false when there is no active network or no capabilities, and true for any active
        // network that has a Wi-Fi transport.
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    // Jobs with an empty destination are not counted, so only unfinished jobs bound to a different
    // computer make this true.
    fun hasPendingJobsOutsideDestination(computerId: String): Boolean = store.jobs().any { job ->
        job.optString("state") in UNFINISHED && job.optString("destinationComputerId").let { it.isNotEmpty() && it != computerId }
    }

    /** Saves the pairing from [NativeBackupPairing.requestApproval]; unfinished jobs move to this computer. */
    fun saveConnection(connection: Map<String, Any>) = LanBackupStateStore.withJobLock {
        val computerId = connection.getValue("computerId") as String
        credentials.save(connection.getValue("accessKey") as String)
        // The access key is left out of the written connection, which gets authVersion 3 and the
        // current time.
        store.writeConnection(JSONObject(connection - "accessKey").put("authVersion", 3).put("connectedAt", Instant.now().toString()))
        // Each rebound job restarts at uploadedBytes 0. Unlike hasPendingJobsOutsideDestination,
        // this also rebinds jobs whose destination is empty.
        store.jobs().filter { it.optString("state") in UNFINISHED && it.optString("destinationComputerId") != computerId }
            .forEach { store.writeJob(it.put("destinationComputerId", computerId).put("uploadedBytes", 0L)) }
    }

    fun requeueJob(id: String) {
        // An unknown id returns without any change.
        val job = store.readJob(id) ?: return
        // The edit sets the job back to pending, clears both failure fields and is applied against
        // the generation read just above.
        store.updateJob(id, job.getString("generation")) { current ->
            current.put("state", "pending").put("failureKind", JSONObject.NULL).put("errorMessage", JSONObject.NULL)
            true
        }
    }

    /** Forgets the computer and its credential; the queue and the device id stay. */
    fun disconnect() {
        LanBackupStateStore.withJobLock {
            store.writeConnection(null)
            credentials.clear()
        }
        // This runs after the lock is released. Queued jobs stay in the store, and only
        // WorkManager work with this tag is cancelled.
        WorkManager.getInstance(context).cancelAllWorkByTag("lan-backup-upload")
    }

    fun dispose() = store.close()

    private companion object {
        // Job states counted as unfinished, used both for rebinding and for the other-destination
        // check.
        val UNFINISHED = setOf("pending", "paused", "failed")
    }
}

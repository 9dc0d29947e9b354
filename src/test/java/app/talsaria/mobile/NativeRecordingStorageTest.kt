/*
 * Checks storage inspection against free space reported through Robolectric's StatFs shadow, using
 * two backup jobs on real files: one verified and one pending. With enough space, nothing is
 * deleted. With low space, only the verified file is removed, its job gets localDeletedAt, and the
 * status reports the warning and insufficient levels and the bytes reclaimed.
 */
package app.talsaria.mobile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.domain.model.NativeStorageStatus
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowStatFs

@RunWith(AndroidJUnit4::class)
class NativeRecordingStorageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A backup job for a 3000-byte video; a verified one carries the computer's completion. */
    private fun job(store: LanBackupStateStore, id: String, verified: Boolean): File {
        // Fixed 3,000-byte content whose SHA-256 is stored below.
        val file = File(app.filesDir, "videos/$id.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000) { it.toByte() }) }
        val job = store.upsertJob(file.path, JSONArray().put(JSONObject().put("id", id).put("trackingNumber", "T-$id"))).job
        if (verified) {
            val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            // Marks the job completed with the file's lowercase hex SHA-256, remote id 9 and an
            // empty receipt.
            store.writeJob(job.put("state", "completed").put("contentSha256", sha).put("remoteRecordId", 9L).put("verificationReceipt", JSONObject()))
        }
        return file
    }

    @Test
    fun lowSpaceReclaimsOnlyVerifiedBackupsAndReportsTheLevels() = runBlocking {
        val (verified, pending) = LanBackupStateStore(app).use { listOf(job(it, "v", true), job(it, "p", false)) }
        val gib = 1L shl 30
        // 1,048,576 available blocks of 4,096 bytes = 4 GiB free. Neither level is reached, and
        // nothing is reclaimed.
        ShadowStatFs.registerStats(app.filesDir.path, 2_000_000, 1_048_576, 1_048_576)
        assertEquals(NativeStorageStatus(4 * gib, 0, 0, warning = false, insufficient = false), inspectNativeRecordingStorage(app))
        assertTrue(verified.exists())

        // 262,144 × 4,096 = 1 GiB free. This sets both warning and insufficient and reclaims one
        // file of 3,000 bytes.
        ShadowStatFs.registerStats(app.filesDir.path, 2_000_000, 262_144, 262_144)
        assertEquals(NativeStorageStatus(gib, 1, 3000, warning = true, insufficient = true), inspectNativeRecordingStorage(app))
        assertFalse(verified.exists())
        assertTrue(pending.exists())
        LanBackupStateStore(app).use { store ->
            assertFalse(store.readJob(LanBackupStateStore.stableId(verified.canonicalPath))!!.isNull("localDeletedAt"))
        }
    }
}

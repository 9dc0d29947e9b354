/*
 * Exercises the Room recording store through a real database lease: journaled writing and
 * rotation, history paging and counts, the duplicate tracking rule, receipt replay with
 * interrupted-recording recovery, legacy import through NativeMigrationCoordinator, and migration
 * from a version-one schema. The lease is acquired on the first dao or writer use and closed after
 * the test only if it was opened. Each test writes its video files under filesDir and uses day,
 * 09:00 local time on a fixed date, as its clock, so offsets of an hour stay on the same local day
 * and a full day's offset reaches the next.
 */
package app.talsaria.mobile.native_db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import app.talsaria.mobile.NativeLocalRecordingDeletion
import app.talsaria.mobile.NativeLocalRecordingEditing
import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.domain.model.RecordingArtifact
import app.talsaria.mobile.domain.model.RecordingIdentity
import app.talsaria.mobile.domain.repository.DuplicateTrackingNumberException
import app.talsaria.mobile.domain.repository.FinalizedRecording
import app.talsaria.mobile.domain.repository.RotatedRecording
import app.talsaria.mobile.domain.repository.UnavailableRecordingRecordException
import app.talsaria.mobile.storage.JournaledRecordingWriter
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecordingDataTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the legacy and version-one tests can write their database files before anything
     * opens the database and Room sees the old version.
     */
    private val lease = lazy { NativeRecordingDatabase.acquire(app) }
    /**
     * dao and writer are rebuilt on each use, all over the same lease.
     */
    private val dao get() = lease.value.database.recordingDao()
    private val writer get() = RoomRecordingWriter(lease.value.database)
    /**
     * Receipts kept by JournaledRecordingWriter until a finish is applied; tests assert on the
     * files left here.
     */
    private val receipts get() = File(app.filesDir, "native-recording-receipts")
    private val day = LocalDate.of(2026, 3, 10).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before
    fun setUp() {
        // Deleting reschedules backup cleanup through WorkManager, which the startup provider
        // would have set up in the app.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    @After
    fun tearDown() {
        // Checking isInitialized avoids acquiring a lease just to close it.
        if (lease.isInitialized()) lease.value.close()
    }

    /**
     * Each video is 2048 zero bytes, enough to exist on disk for the writer and the deletion
     * check.
     */
    private fun video(name: String) = File(app.filesDir, "videos/$name.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }

    private fun artifact(id: String, tracking: String, at: Long, mode: String = "shipping") =
        RecordingArtifact(RecordingIdentity(id, tracking), video(id), at, operationMode = mode)

    /**
     * Returns only the recording ids, in the order the page query gives them.
     */
    private fun page(filter: RecordingFilter = RecordingFilter(), cursor: RecordingCursor? = null) =
        runBlocking { dao.historyPage(filter.page(cursor)) }.map { it.recordingId }

    private fun counts(filter: RecordingFilter = RecordingFilter()) = runBlocking { dao.historyCounts(filter.counts()) }

    @Test
    fun aRecordingSplitAndFinishedShowsInHistoryAndAnEditAndADeleteChangeIt() = runBlocking {
        val journaled = JournaledRecordingWriter(writer, receipts)
        val a = artifact("rec-a", "SF100", day)
        val b = artifact("rec-b", "SF200", day + 60_000, "return")
        // reserve returns false when the tracking number is not a repeat; the duplicate test shows
        // true for an allowed repeat.
        assertFalse(journaled.reserve(a, DuplicateScanRule.BLOCK))
        journaled.started("rec-a", a.file.path, day + 100)
        assertEquals("RECORDING", dao.find("rec-a")!!.captureState)
        journaled.reserve(b, DuplicateScanRule.BLOCK)
        // Rotation finishes rec-a with the hevc codec at the same instant rec-b starts.
        journaled.rotated("rec-a", "rec-b", RotatedRecording(FinalizedRecording(a.file.path, day + 100, day + 60_000, "completed", "hevc"), b.file.path, day + 60_000))
        journaled.finish("rec-b", FinalizedRecording(b.file.path, day + 60_000, day + 90_000, "completed"))
        // A replayed finish changes nothing; no receipt is left behind.
        journaled.finish("rec-b", FinalizedRecording(b.file.path, day + 60_000, day + 90_000, "completed"))
        // A second finish with the same values is accepted and leaves no receipt.
        assertTrue(receipts.list()!!.isEmpty())

        dao.find("rec-a")!!.let {
            assertEquals(listOf("FINISHED", day + 60_000, "hevc"), listOf(it.captureState, it.finishedAtMillis, it.videoCodec))
        }
        // History lists the newest start first.
        assertEquals(listOf("rec-b", "rec-a"), page())
        // The last two numbers follow the mode: after rec-a is edited from shipping to return
        // below, they change from 1,1 to 0,2.
        assertEquals(RecordingCounts(2, 1, 1), counts())
        assertEquals(listOf("rec-b"), page(RecordingFilter(mode = "return")))
        // The keyword matches the tracking number regardless of case, "sf1" finding SF100.
        assertEquals(listOf("rec-a"), page(RecordingFilter(keyword = "sf1")))
        // The cursor continues after rec-b's start and id, leaving only the older rec-a.
        assertEquals(listOf("rec-a"), page(cursor = RecordingCursor(day + 60_000, "rec-b")))
        // fromMillis one second after day excludes rec-a, which started exactly at day.
        assertEquals(listOf("rec-b"), page(RecordingFilter(fromMillis = day + 1_000)))

        // The edit changes tracking number, mode and remark; the remark becomes searchable by
        // keyword.
        NativeLocalRecordingEditing(app).save("rec-a", "SF300", "return", "易碎品")
        assertEquals(RecordingCounts(2, 0, 2), counts())
        assertEquals(listOf("rec-a"), page(RecordingFilter(keyword = "易碎")))

        // Deletion removes both the video file and the history row.
        NativeLocalRecordingDeletion(app).delete("rec-b")
        assertFalse(b.file.exists())
        assertEquals(listOf("rec-a"), page())
        assertEquals(RecordingCounts(1, 0, 1), counts())
    }

    @Test
    fun theDuplicateRuleBlocksOrAllowsTheSameDayOnly() = runBlocking {
        assertFalse(writer.reserve(artifact("r1", "YT1", day), DuplicateScanRule.BLOCK))
        try {
            // One hour later on the same local day is blocked, and the exception names the
            // tracking number.
            writer.reserve(artifact("r2", "YT1", day + 3_600_000), DuplicateScanRule.BLOCK)
            fail("same day was not blocked")
        } catch (error: DuplicateTrackingNumberException) {
            assertEquals("YT1", error.trackingNumber)
        }
        // A blocked reserve leaves no row behind.
        assertNull(dao.find("r2"))
        // ALLOW records again and reports the repeat.
        assertTrue(writer.reserve(artifact("r3", "YT1", day + 7_200_000), DuplicateScanRule.ALLOW))
        // Another local day is not a duplicate, nor is a deleted recording.
        assertFalse(writer.reserve(artifact("r4", "YT1", day + 86_400_000), DuplicateScanRule.BLOCK))
        // A manually deleted recording no longer counts for the duplicate check.
        dao.markManuallyDeleted("r4")
        assertFalse(writer.reserve(artifact("r5", "YT1", day + 86_400_000 + 60_000), DuplicateScanRule.BLOCK))
    }

    @Test
    fun startUpReplaysKeptReceiptsAndMarksUnfinishedRecordingsInterrupted() = runBlocking {
        writer.reserve(artifact("open", "ZT1", day), DuplicateScanRule.BLOCK)
        // This row is started but never finished, so recovery below has something to mark.
        writer.started("open", video("open").path, day)
        writer.reserve(artifact("gone", "ZT2", day), DuplicateScanRule.BLOCK)
        dao.markManuallyDeleted("gone")
        // A finish for a deleted row fails, and its receipt stays for the next start.
        val result = FinalizedRecording(video("gone").path, day, day + 5_000, "failedPartial")
        // Finishing a deleted row throws UnavailableRecordingRecordException and keeps its
        // receipt.
        try {
            JournaledRecordingWriter(writer, receipts).finish("gone", result)
            fail("finish of a deleted row was accepted")
        } catch (_: UnavailableRecordingRecordException) {
        }
        val failures = mutableListOf<String>()
        // Replay reports zero applied, hands the failing receipt to the callback, and leaves the
        // file in place.
        assertEquals(0, JournaledRecordingWriter(writer, receipts).replay { failures += it.recordingId })
        assertEquals(listOf("gone"), failures)
        assertEquals(1, receipts.list()!!.size)

        // Recovery marks the still-recording row INTERRUPTED and leaves the deleted one DELETED.
        writer.recoverInterrupted()
        assertEquals("INTERRUPTED", dao.find("open")!!.captureState)
        assertEquals("DELETED", dao.find("gone")!!.captureState)
    }

    @Test
    fun legacyRecordingsAreImportedAndFollowTheLegacySoftDelete() = runBlocking {
        // The legacy store lives at app_flutter/recordings.db under the app's data directory.
        val source = File(app.applicationInfo.dataDir, "app_flutter/recordings.db").apply { parentFile!!.mkdirs() }
        // The payload carries an untrimmed mixed-case mode and a MIME-style codec, both normalised
        // on import.
        val payload = JSONObject().put("operationMode", " Return ").put("videoCodec", "video/hevc").put("remark", "旧备注")
            .put("orderInfo", JSONObject().put("orderId", "A-1")).toString()
        SQLiteDatabase.openOrCreateDatabase(source, null).use { legacy ->
            legacy.execSQL("CREATE TABLE recording_sessions (id TEXT PRIMARY KEY, file_path TEXT, started_at INTEGER, ended_at INTEGER, tracking_number TEXT, is_deleted INTEGER, payload_json TEXT)")
            val insert = "INSERT INTO recording_sessions VALUES (?, ?, ?, ?, ?, ?, ?)"
            // old-1 has an absolute path inside filesDir; old-2 differs by a relative path and
            // old-3 by is_deleted 1, and together they account for the deferred and deleted
            // counts.
            legacy.execSQL(insert, arrayOf<Any?>("old-1", "${app.filesDir}/old/a.mp4", day, day + 8_000, " JD1 ", 0, payload))
            legacy.execSQL(insert, arrayOf<Any?>("old-2", "old/b.mp4", day, day + 8_000, "JD2", 0, "{}"))
            legacy.execSQL(insert, arrayOf<Any?>("old-3", "${app.filesDir}/old/c.mp4", day, day + 8_000, "JD3", 1, "{}"))
            legacy.version = 5
        }
        // Each run opens a fresh coordinator and closes it through use.
        val migrate = { runBlocking { NativeMigrationCoordinator(app).use { it.migrateNow() } } }

        assertEquals(LegacyRecordingImportResult(true, imported = 1, deleted = 1, deferred = 1), migrate())
        dao.find("old-1")!!.let {
            // Import trims the tracking number, canonicalises the path, lowercases the mode, drops
            // the video/ prefix and splits orderInfo into its own JSON column.
            assertEquals(
                listOf("JD1", File(app.filesDir, "old/a.mp4").canonicalPath, "return", "hevc", "旧备注", """{"orderId":"A-1"}""", "FINISHED"),
                listOf(it.trackingNumber, it.filePath, it.operationMode, it.videoCodec, it.remark, it.orderInfoJson, it.captureState),
            )
        }
        assertEquals(listOf("old-1"), page())
        // A second run counts the settled rows as unchanged and still defers the same row.
        assertEquals(LegacyRecordingImportResult(true, unchanged = 2, deferred = 1), migrate())

        // Soft-deleting the row in the legacy store is carried over by the next import, which
        // hides it from history.
        SQLiteDatabase.openDatabase(source.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE recording_sessions SET is_deleted = 1 WHERE id = 'old-1'")
        }
        assertEquals(1, migrate().deleted)
        assertEquals(emptyList<String>(), page())
    }

    @Test
    fun aVersionOneDatabaseIsMigratedToTheCurrentSchema() = runBlocking {
        // Room's own database file is written with the version-one schema before the lease first
        // opens it.
        val file = app.getDatabasePath("native_recordings.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE recordings (recordingId TEXT NOT NULL, trackingNumber TEXT NOT NULL, filePath TEXT NOT NULL, startedAtMillis INTEGER NOT NULL, finishedAtMillis INTEGER, backupState TEXT NOT NULL, remoteRecordId TEXT, PRIMARY KEY(recordingId))")
            old.execSQL("CREATE TABLE legacy_recording_rows (recordingId TEXT NOT NULL PRIMARY KEY, sourceJson TEXT NOT NULL, disposition TEXT NOT NULL)")
            old.execSQL("INSERT INTO recordings VALUES ('m1', 'EMS1', '/data/m1.mp4', $day, ${day + 5_000}, 'VERIFIED', '7')")
            // m2 has no finish time, so migration turns it into an interrupted recording.
            old.execSQL("INSERT INTO recordings VALUES ('m2', 'EMS2', '/data/m2.mp4', $day, NULL, 'UNKNOWN', NULL)")
            val source = JSONObject().put("payload_json", """{"operationMode":"退货","videoCodec":"video/avc","remark":"轻放","orderInfo":{"orderId":"B-2"}}""")
            old.execSQL("INSERT INTO legacy_recording_rows VALUES ('m1', ?, 'imported')", arrayOf(source.toString()))
            // A legacy row without its payload keeps the defaults.
            old.execSQL("INSERT INTO legacy_recording_rows VALUES ('m2', '{}', 'imported')")
            old.version = 1
        }
        // This first dao access opens the lease and runs the migration; "退货" becomes return,
        // video/avc becomes h264 and the backup state is kept.
        dao.find("m1")!!.let {
            assertEquals(
                listOf("FINISHED", "return", """{"orderId":"B-2"}""", "h264", "轻放", "VERIFIED"),
                listOf(it.captureState, it.operationMode, it.orderInfoJson, it.videoCodec, it.remark, it.backupState),
            )
        }
        // Without payload the defaults apply: shipping mode and an empty remark.
        assertEquals(listOf("INTERRUPTED", "shipping", ""), dao.find("m2")!!.let { listOf(it.captureState, it.operationMode, it.remark) })
    }
}

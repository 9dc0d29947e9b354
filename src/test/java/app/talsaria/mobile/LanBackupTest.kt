/*
 * Drives the LAN backup flow end to end against a local computer process that netns.sh starts once
 * per test JVM, on the first read of the companion's computer value. Before each test, setUp calls
 * authorize, bindRoomInvalidation and freshWorkManager. Each test then finishes recordings through
 * the Room writer and opens the backup activity with the computer's address as its pairing extra.
 * It polls the recording row, the backup state store and the Compose tree until the expected state
 * appears. The tests cover upload with receipt checks and retention cleanup, a refused upload
 * retried after re-pairing, and the address, version and signature rules.
 */
package app.talsaria.mobile

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.domain.model.NativeBackupException
import app.talsaria.mobile.domain.model.RecordingArtifact
import app.talsaria.mobile.domain.model.RecordingIdentity
import app.talsaria.mobile.domain.repository.FinalizedRecording
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RoomRecordingWriter
import app.talsaria.mobile.storage.NativeSettingsStore
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Backs recordings up to the computer stand-in (stubs/computer), which stubs/computer/netns.sh runs
 * in a network namespace at a private IPv4 address; the test fails if it can't be started.
 */
@RunWith(AndroidJUnit4::class)
class LanBackupTest {
    /**
     * An empty rule: ActivityScenario launches the screens, and the rule only finds their Compose
     * nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()
    /**
     * Keeps the recording database open for the whole test; tearDown releases it.
     */
    private val lease = NativeRecordingDatabase.acquire(app)
    private val dao = lease.database.recordingDao()
    /**
     * Null until openBackupScreen runs. The first test sets it back to null after closing it, so
     * tearDown then has nothing to close.
     */
    private var screen: ActivityScenario<NativeBackupActivity>? = null

    @Before
    fun setUp() {
        TestAccess.authorize()
        TestAccess.bindRoomInvalidation()
        TestAccess.freshWorkManager()
    }

    @After
    fun tearDown() {
        // Closes in reverse order of use: the screen, then this test's lease, then waits for every
        // database to close before the next test begins.
        screen?.close()
        lease.close()
        TestAccess.awaitDatabasesClosed()
    }

    /**
     * Writes a file of random bytes under filesDir/videos and takes it through reserve, started
     * and finish, leaving a completed row that backup then picks up. Times are derived from now:
     * start = now − 60,000 ms and end = start + 30,000 ms.
     */
    private fun finishRecording(id: String, bytes: Int): File = runBlocking {
        val file = File(app.filesDir, "videos/$id.mp4").apply { parentFile!!.mkdirs(); writeBytes(Random.nextBytes(bytes)) }
        val start = System.currentTimeMillis() - 60_000
        val writer = RoomRecordingWriter(lease.database)
        // The tracking number is "SF" plus the id, for example SFrec-1.
        writer.reserve(RecordingArtifact(RecordingIdentity(id, "SF$id"), file, start), DuplicateScanRule.BLOCK)
        writer.started(id, file.path, start)
        writer.finish(id, FinalizedRecording(file.path, start, start + 30_000, "completed"))
        file
    }

    /**
     * Closes any open backup screen before launching a new one. The first read of computer here
     * starts the local computer process.
     */
    private fun openBackupScreen() {
        screen?.close()
        screen = ActivityScenario.launch(
            Intent(app, NativeBackupActivity::class.java).putExtra(NativeBackupActivity.EXTRA_PAIRING_ADDRESS, computer.first),
        )
    }

    /**
     * Polls for up to 60 s. Each round idles the Robolectric main looper so that work posted there
     * runs, then sleeps 50 ms. When time runs out it throws IllegalStateException naming what.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Retries until a node with this text exists, is enabled and takes the click. A failed scroll
     * is ignored, because performScrollTo fails on a node that has no scrollable parent.
     */
    private fun click(text: String) = waitFor(text) {
        runCatching { compose.onNodeWithText(text).assertIsEnabled().also { runCatching { it.performScrollTo() } }.performClick() }.isSuccess
    }

    /**
     * Fails through !! if the row is missing.
     */
    private fun record(id: String) = runBlocking { dao.find(id)!! }
    /**
     * Finds the job by the stable id of the file's canonical path. A missing job becomes an empty
     * JSONObject, so optString gives "" and isNull gives true instead of throwing.
     */
    private fun job(file: File) = LanBackupStateStore(app).use { it.readJob(LanBackupStateStore.stableId(file.canonicalPath)) ?: JSONObject() }
    private fun summary() = LanBackupStateStore(app).use { it.summary() }

    @Test
    fun aFinishedRecordingIsPairedUploadedVerifiedAndCleanedUpWhenItsTimeHasPassed() {
        val file = finishRecording("rec-1", 5_000_000)
        // Kept in memory to compare with the computer's records/<remoteId>.mp4, which is found
        // under the data directory from the companion.
        val bytes = file.readBytes()
        openBackupScreen()
        waitFor("VERIFIED") { record("rec-1").backupState == "VERIFIED" }

        val remoteId = record("rec-1").remoteRecordId!!
        assertArrayEquals(bytes, File(computer.second, "records/$remoteId.mp4").readBytes())
        waitFor("summary") { runCatching { compose.onNodeWithText("已备份并验证 1 个").assertExists() }.isSuccess }
        // The id reported by the computer process started in the companion.
        assertEquals("stand-in-computer", summary().computerId)

        // The receipt binds computer, device, recording, SHA-256, size and remote id, under the device token.
        val completed = job(file)
        val credential = LanBackupCredentialStore(app).load()!!
        val deviceId = summary().deviceId
        val plain = record("rec-1")
        // The untouched job, together with the stored credential and device id, projects to
        // VERIFIED. Every altered case below must fall back to UNKNOWN.
        assertEquals("VERIFIED", projectNativeBackup(plain, completed, credential, deviceId).state)
        // Each case is copied from the JSON text, so a change never touches completed. The cases
        // are: the remote id plus one, another destination computer, and a replaced receipt
        // signature.
        listOf(
            JSONObject(completed.toString()).put("remoteRecordId", remoteId.toLong() + 1),
            JSONObject(completed.toString()).put("destinationComputerId", "another-computer"),
            JSONObject(completed.toString()).apply { getJSONObject("verificationReceipt").put("signature", "0".repeat(64)) },
        ).forEach { assertEquals("UNKNOWN", projectNativeBackup(plain, it, credential, deviceId).state) }
        // A different device id, or a different 64-character credential, also stops the receipt
        // from projecting.
        assertEquals("UNKNOWN", projectNativeBackup(plain, completed, credential, "other-device").state)
        assertEquals("UNKNOWN", projectNativeBackup(plain, completed, "f".repeat(64), deviceId).state)

        // Backed files stay 7 days by default; "immediately" makes the time pass now.
        val days = LanBackupStateStore.instantMs(completed, "scheduledCleanupAt")!! - LanBackupStateStore.instantMs(completed, "backupCompletedAt")!!
        assertEquals(7 * 86_400_000L, days)
        assertTrue(file.exists())
        // Only after the setting changes to immediately does the file go. The row stays VERIFIED
        // after the deletion.
        runBlocking { NativeSettingsStore(app).update("backedRetention", "immediately") }
        // Waits for both the file's removal and localDeletedAt on the job.
        waitFor("cleanup") { !file.exists() && !job(file).isNull("localDeletedAt") }
        assertEquals(1L, summary().localDeletedCount)
        assertEquals("VERIFIED", record("rec-1").backupState)

        // Without its completion fact, the job's receipt alone keeps the recording verified.
        screen?.close(); screen = null
        // Deletes every row of the completions table directly in the backup state database,
        // leaving only the job's receipt.
        SQLiteDatabase.openDatabase(app.getDatabasePath("lan_backup_state.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { it.delete("completions", null, null) }
        runBlocking {
            // Resets the row to UNKNOWN with no remote id, so a VERIFIED state and the same remote
            // id after the refresh sync can only come from the job.
            dao.updateBackup("rec-1", "UNKNOWN", null)
            NativeRecordingBackupSync(app).use { it.syncChanges(refresh = true) }
        }
        assertEquals("VERIFIED" to remoteId, record("rec-1").let { it.backupState to it.remoteRecordId })
    }

    @Test
    fun aRefusedUploadIsRetriedAfterDisconnectAndPairingAgain() {
        openBackupScreen()
        waitFor("paired") { LanBackupCredentialStore(app).load() != null }
        val deviceId = summary().deviceId
        // The computer no longer knows this token: the upload is refused and the job fails.
        LanBackupCredentialStore(app).save("f".repeat(64))
        val file = finishRecording("rec-2", 100_000)
        waitFor("failed") { job(file).optString("state") == "failed" }
        assertEquals("auth_rejected", job(file).getString("failureKind"))
        waitFor("FAILED shown") { record("rec-2").backupState == "FAILED" }

        // The first click asks for disconnection; the second confirms it.
        click("断开电脑")
        click("断开")
        waitFor("disconnected") { summary().computerId == null }
        assertNull(LanBackupCredentialStore(app).load())
        assertEquals(deviceId, summary().deviceId)

        openBackupScreen()
        waitFor("paired again") { summary().computerId != null }
        // Re-pairing does not restart the failed job; it stays failed until the retry click.
        assertEquals("failed", job(file).getString("state"))
        click("重试")
        waitFor("VERIFIED") { record("rec-2").backupState == "VERIFIED" }
        assertArrayEquals(file.readBytes(), File(computer.second, "records/${record("rec-2").remoteRecordId}.mp4").readBytes())
    }

    @Test
    fun onlySignedRequestsToAPrivateCompatibleComputerAreAccepted() = runBlocking {
        // Each of these must parse without throwing: private IPv4 hosts with an explicit port,
        // including one with a path and query and one on port 1.
        listOf("http://10.1.2.3:80", "http://172.16.0.9:8765/x?y", "http://192.168.1.20:1").forEach { nativeBackupAddress(it) }
        // The QR text is trimmed and reduced to scheme, host and port.
        assertEquals("http://192.168.1.20:8765", nativeBackupQrAddress(" http://192.168.1.20:8765/pair "))
        listOf(
            "http://8.8.8.8:8765", "http://172.32.0.1:8765", "http://10.0.0.2", "https://10.0.0.2:443",
            "http://user@10.0.0.2:8765", "http://pc.local:8765", "http://[fd00::1]:8765", "http://10.0.0.256:80",
        ).forEach { address -> assertFails("invalid_address") { nativeBackupAddress(address) } }
        // QR text longer than 4,096 characters fails as invalid_qr.
        assertFails("invalid_qr") { nativeBackupQrAddress("http://10.0.0.2:80/" + "a".repeat(4_096)) }

        // Versions compare part by part as numbers, so 100 beats 55. A missing part counts as 0,
        // so 1.2 equals 1.2.0, and an empty version sorts below 0.0.1.
        assertTrue(compareLanBackupVersions("0.0.100", "0.0.55") > 0)
        assertEquals(0, compareLanBackupVersions("1.2", "1.2.0"))
        assertTrue(compareLanBackupVersions("", "0.0.1") < 0)

        val service = NativeLanBackupService(app)
        val pairing = NativeBackupPairing(app, service)
        val host = pairing.inspect(computer.first)
        val node = JSONObject(
            """{"protocol":"talsaria","protocolVersion":1,"capabilities":["HOST","mobile-backup"],"nodeId":"pc",
               "backupCompatibility":{"hostVersion":"0.0.55","protocol":"mobile-backup-v2","enrollmentVersion":2,
               "authVersion":3,"minimumMobileVersion":"1.2.0","minimumMobileBuildNumber":7}}""",
        )
        // The node is accepted at exactly version 1.2.0 and build 7. One step below either value
        // gives client_upgrade_required.
        assertEquals("pc", parseNativeBackupHost(host.baseUrl, node, "1.2.0", 7).id)
        assertFails("client_upgrade_required") { parseNativeBackupHost(host.baseUrl, node, "1.1.9", 7) }
        assertFails("client_upgrade_required") { parseNativeBackupHost(host.baseUrl, node, "1.2.0", 6) }
        // Lowering the host version to 0.0.54 makes the same node incompatible.
        node.getJSONObject("backupCompatibility").put("hostVersion", "0.0.54")
        assertFails("incompatible") { parseNativeBackupHost(host.baseUrl, node, "1.2.0", 7) }

        // The approval callback is empty. The accessKey in the returned map is the token passed as
        // the credential below.
        val connection = pairing.requestApproval(host) {}
        val token = connection.getValue("accessKey") as String
        val deviceId = service.summary().deviceId
        val http = NativeBackupHttpClient()
        // Only the matching token and device id get 200. A wrong token or a wrong device id gets
        // 401.
        assertEquals(200, http.request(host.baseUrl, "/api/mobile-backup/capabilities", credential = token, deviceId = deviceId).first)
        assertEquals(401, http.request(host.baseUrl, "/api/mobile-backup/capabilities", credential = "f".repeat(64), deviceId = deviceId).first)
        assertEquals(401, http.request(host.baseUrl, "/api/mobile-backup/capabilities", credential = token, deviceId = "other").first)
        // A protocol field alone does not satisfy the completion protocol check.
        assertFalse(BackupCompletionProtocol.supports(JSONObject().put("protocol", "mobile-backup-v2")))
        // Disposed here because this test created the service directly.
        service.dispose()
    }

    /**
     * Passes only when block throws a NativeBackupException carrying this code. No exception, or
     * an exception of another type, gives a null code and fails the assertion.
     */
    private inline fun assertFails(code: String, block: () -> Unit) {
        val failure = runCatching(block).exceptionOrNull()
        assertEquals(code, (failure as? NativeBackupException)?.code)
    }

    companion object {
        /** The stand-in's base URL and data directory, from `stubs/computer/netns.sh start`. */
        val computer: Pair<String, File> by lazy {
            // Merges stderr into stdout, so the failure message below shows the whole output.
            val process = ProcessBuilder("bash", "stubs/computer/netns.sh", "start").redirectErrorStream(true).start()
            val lines = process.inputStream.bufferedReader().readLines()
            check(process.waitFor() == 0) { "computer stand-in could not start:\n" + lines.joinToString("\n") }
            "http://" + lines.last() to File(lines.first { it.startsWith("data=") }.removePrefix("data="))
        }
    }
}

/*
 * Tests NativeSettingsStore against the app's real SharedPreferences under Robolectric. The first
 * test copies legacy flutter.-prefixed values into native settings at cutover and then makes typed
 * updates. It also checks that a second cutover leaves those updates in place and that bad keys or
 * values are refused without changing anything. The second test covers compare-and-set of the work
 * camera, a storage notice that can be taken only once, and the stored camera capability. Most
 * checks read through a newly built store, so they prove the data was persisted, not just held in
 * one object.
 */
package app.talsaria.mobile.storage

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.domain.model.CustomScanRules
import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.domain.model.ScanBaseRule
import app.talsaria.mobile.domain.model.ScanRulePreset
import app.talsaria.mobile.domain.model.WorkCameraSelection
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NativeSettingsStoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun legacyValuesAreTakenOverOnceAndChangesSurviveANewStore() = runBlocking {
        // commit writes synchronously, so the legacy values are on disk before the cutover reads
        // them.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.workMode", "sameCodeStop").putLong("flutter.maxRecordingSeconds", 60L)
            .putString("flutter.recordingSpec", "8k").commit()
        NativeSettingsStore(app).reconcileLegacyAtCutover()
        NativeSettingsStore(app).load().let {
            // The legacy recordingSpec 8k is not kept as is; after the cutover the loaded spec is
            // hd1080p30.
            assertEquals(listOf("sameCodeStop", 60, "hd1080p30"), listOf(it.workMode, it.maxRecordingSeconds, it.recordingSpec))
        }

        val store = NativeSettingsStore(app)
        // UNDISPATCHED starts collecting the change flow at once, before the update below runs, so
        // the emission is not missed; Default lets it wait off the runBlocking thread, and
        // withTimeout fails the test after 5 seconds if nothing is emitted.
        val changed = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { NativeSettingsStore.backupSettingsChanges.first() }
        }
        store.update("returnBackedRetention", "immediately")
        changed.await()
        store.update("preferredVideoCodec", "h264")
        store.update("duplicateScanRule", DuplicateScanRule.ALLOW.name)
        store.update("internationalMinimumBarcodeLength", 10)
        val rules = CustomScanRules(ScanBaseRule.INTERNATIONAL_ONE_D, 9, listOf("SF"), listOf("SF9"))
        // update returns the full settings after the write, which must equal what a fresh store
        // loads below.
        val saved = store.update("customScanRules", rules)
        // A later cutover run leaves the native values alone.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.preferredVideoCodec", "hevc").commit()
        NativeSettingsStore(app).reconcileLegacyAtCutover()

        val loaded = NativeSettingsStore(app).load()
        assertEquals(saved, loaded)
        // The preferredVideoCodec key is read back as videoCodec, and storing custom rules also
        // switches the preset to CUSTOM.
        assertEquals(listOf("immediately", "h264", DuplicateScanRule.ALLOW, 10, ScanRulePreset.CUSTOM, rules),
            listOf(loaded.returnBackedRetention, loaded.videoCodec, loaded.duplicateScanRule, loaded.scanRules.internationalMinimumLength, loaded.scanRules.preset, loaded.scanRules.custom))
        // Each pair must be refused with NativeSettingsException: a length of 41, immediately for
        // unbackedRetention, a string for recordAudioEnabled, and the unknown key color.
        for ((key, value) in listOf("minimumBarcodeLength" to 41, "unbackedRetention" to "immediately", "recordAudioEnabled" to "yes", "color" to 1)) {
            try {
                store.update(key, value)
                fail("$key=$value was stored")
            } catch (_: NativeSettingsException) {
            }
        }
        // The refused updates must leave the stored settings exactly as they were loaded before
        // them.
        assertEquals(loaded, store.load())
    }

    @Test
    fun theWorkCameraIsComparedAndSetAndNoticesAndCapabilityAreKept() = runBlocking {
        val store = NativeSettingsStore(app)
        val baseline = store.load()
        val wide = WorkCameraSelection("2", 0.6)
        // With a baseline, the write succeeds while the stored selection still matches that
        // baseline and returns the settings that now hold wide.
        assertEquals(wide, store.saveWorkCamera(wide, WorkCameraSelection(), baseline).workCamera)
        // The stored selection has moved on from the stale baseline: refused.
        try {
            store.saveWorkCamera(WorkCameraSelection("0", 2.0), WorkCameraSelection(), baseline)
            fail("stale selection was saved")
        } catch (_: NativeSettingsException) {
        }
        // A rollback without baseline only applies while the selection is still the one it undoes.
        assertEquals(wide, store.saveWorkCamera(WorkCameraSelection(), WorkCameraSelection("0", 2.0), null).workCamera)
        // The expected selection wide matches what is stored, so this rollback resets the camera
        // to the default selection.
        assertEquals(WorkCameraSelection(), store.saveWorkCamera(WorkCameraSelection(), wide, null).workCamera)

        store.queueStorageNotice("warning", "空间不足 3 GB")
        // The notice is persisted, so a different store instance takes it; taking it clears it, so
        // the next take returns null.
        assertEquals("空间不足 3 GB", NativeSettingsStore(app).takeStorageNoticeAfterWork())
        assertNull(store.takeStorageNoticeAfterWork())

        store.saveCameraCapability(JSONObject().put("mode", "full"))
        // The capability JSON is stored and read back through a new store, keeping its mode field.
        assertEquals("full", NativeSettingsStore(app).cameraCapability()!!.getString("mode"))
    }
}

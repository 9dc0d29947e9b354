/*
 * Tests the home screen's recording list against a real Room database: listing, filtering by mode,
 * search and date, paging, batch deletion, and the gates in front of the details and recording
 * screens. Before each test, the process-wide ViewModel factory and WorkManager statics are
 * cleared so that this test binds to its own Application. After each test, the scenario is closed
 * and the test waits until the databases are closed. Each test seeds rows and small video files
 * first. open() then authorizes and launches the activity, and settle() pumps the main looper and
 * Compose until the expected UI appears, printing the whole semantics tree on timeout.
 */
package app.talsaria.mobile.native_ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.TestAccess
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RecordingEntity
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.time.Duration

/**
 * The height qualifier applies to every test here; the paging test overrides it with a phone width
 * as well.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class NativeHomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<NativeHomeActivity>? = null
    /**
     * Local midnight today in milliseconds. Seeded start times are offsets from it, so the date
     * filter can tell today's rows from older ones.
     */
    private val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Before
    fun freshAppServices() {
        // AndroidViewModelFactory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The manifest's startup provider sets WorkManager up in the app; deletion schedules through it.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // Initialization follows the cleared static, because WorkManager.initialize refuses to run
        // when a default instance already exists.
        WorkManager.initialize(app, Configuration.Builder().build())
        TestAccess.bindRoomInvalidation()
    }

    @After
    fun tearDown() {
        scenario?.close()
        // Waits until this test's database connections are closed, so the next test opens the
        // database on its own.
        TestAccess.awaitDatabasesClosed()
    }

    /** Writes a small video file and its row, as a finished recording. */
    private fun seed(vararg rows: Triple<String, String, Long>): List<RecordingEntity> = runBlocking {
        // The lease is closed by use once every row is written. Each file is 1024 bytes, so three
        // seeded rows occupy 3072 bytes on disk.
        NativeRecordingDatabase.acquire(app).use { lease ->
            rows.map { (tracking, mode, started) ->
                val file = File(app.filesDir, "videos/$tracking.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1024)) }
                // Ids are "id-" plus the tracking number, which the details test later expects as
                // the recording_id extra. Each recording ends 5 s after it starts.
                RecordingEntity("id-$tracking", tracking, file.path, started, started + 5_000, "PENDING", null, operationMode = mode)
                    .also { lease.database.recordingDao().upsert(it) }
            }
        }
    }

    private fun open(): NativeHomeActivity {
        TestAccess.authorize()
        scenario = ActivityScenario.launch(NativeHomeActivity::class.java)
        lateinit var activity: NativeHomeActivity
        // onActivity runs its block before returning, so the lateinit is set by the time it is
        // returned.
        scenario!!.onActivity { activity = it }
        return activity
    }

    /** Lets the main looper's delayed work and the IO threads run until the condition holds. */
    private fun settle(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Each round advances the paused main looper's clock by 100 ms, so delayed posts run
            // without real waiting; only the 15 s deadline follows wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out on:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
            Thread.sleep(20)
        }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeListsRecordingsWithThumbnailAndStorageAndSearchModeAndDateNarrowIt() {
        // Two rows start 2 and 1 minutes after midnight today and the third starts two days
        // earlier. Only the first returned row is destructured, because it is the one given media
        // metadata.
        val (first) = seed(
            Triple("SF1001", "shipping", today + 120_000),
            Triple("YT2002", "return", today + 60_000),
            Triple("SF3003", "shipping", today - 2 * 86_400_000L),
        )
        // A frame is registered at 2,000,000 µs, half of the 4000 ms duration, so only the first
        // file has a middle-frame thumbnail to show.
        ShadowMediaMetadataRetriever.addMetadata(first.filePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaMetadataRetriever.addFrame(first.filePath, 2_000_000L, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888))
        open()
        settle { shown("SF1001") && shown("YT2002") && shown("SF3003") }
        // 3 files × 1024 bytes = 3072 bytes, which is shown as 3.0 KB.
        settle { compose.onAllNodes(hasText("占用 3.0 KB", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("录像中间画面").assertExists()

        // The mode chips carry counts: one return row out of three in total.
        compose.onNodeWithText("退货 1").performClick()
        settle { !shown("SF1001") && shown("YT2002") }
        compose.onNodeWithText("全部 3").performClick()
        // The lower-case query "sf3" still finds SF3003, so the search must match without regard
        // to case.
        compose.onNode(hasSetTextAction()).performTextInput("sf3")
        settle { shown("SF3003") && !shown("SF1001") && !shown("YT2002") }
        compose.onNodeWithContentDescription("清除搜索").performClick()

        // Confirming the date picker with its default selection keeps only today's two rows and
        // drops the one from two days earlier.
        compose.onNodeWithText("全部日期").performClick()
        settle { shown("确定") }
        compose.onNodeWithText("确定").performClick()
        settle { shown("SF1001") && shown("YT2002") && !shown("SF3003") }
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pagingLoadsTheNextFiftyAndBatchDeleteRemovesTheSelectedRows() {
        // 110 rows one minute apart, with P000 the newest and listed first.
        val rows = seed(*Array(110) { Triple("P%03d".format(it), "shipping", today - it * 60_000L) })
        val activity = open()
        val history = ViewModelProvider(activity)[HistoryViewModel::class.java]
        settle { shown("P000") }
        // The first page holds 50 rows. Scrolling to index 50 loads the next page, bringing the
        // total to 100, and the last 10 rows stay unloaded.
        assertEquals(50, history.pageState.value.rows.size)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(50)
        settle { history.pageState.value.rows.size == 100 }
        // P059 belongs to the second page, so reaching it shows that the appended rows are
        // actually rendered.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("P059"))

        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // On a phone-width screen with three-digit counts the filter row keeps 多选 whole, and the hints keep the margin.
        val multiSelect = compose.onNodeWithText("多选").performScrollTo()
        val label = mutableListOf<TextLayoutResult>()
        multiSelect.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(label) }
        // The label must neither overflow its line limit nor end past the 360dp screen edge.
        assertFalse(label.single().multiParagraph.didExceedMaxLines)
        assertTrue(multiSelect.getBoundsInRoot().right <= 360.dp)
        multiSelect.performClick()
        settle { shown("全选") }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // The selection hint's left edge must stay at least 12dp from the screen edge.
        assertTrue(compose.onNodeWithText("全选仅包含", substring = true).getBoundsInRoot().left >= 12.dp)
        compose.onNodeWithText("取消").performClick()
        // A long press starts selection with P000, and a plain tap then adds P001, giving two
        // selected rows.
        compose.onNodeWithText("P000").performTouchInput { longClick() }
        compose.onNodeWithText("P001").performClick()
        settle { shown("已选 2 条") }
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确认删除").performClick()
        settle { shown("已删除 2 条录像") }
        compose.onNodeWithText("知道了").performClick()
        settle { !shown("P000") && !shown("P001") && shown("P002") }
        runBlocking {
            NativeRecordingDatabase.acquire(app).use { lease ->
                val dao = lease.database.recordingDao()
                // The deleted row stays in the table marked DELETED, while an unselected row keeps
                // FINISHED.
                assertEquals("DELETED", dao.find(rows[0].recordingId)!!.captureState)
                assertEquals("FINISHED", dao.find(rows[2].recordingId)!!.captureState)
            }
        }
        // The video file of the second deleted row is gone from disk, while the file of an
        // unselected row remains.
        assertFalse(File(rows[1].filePath).exists())
        assertTrue(File(rows[2].filePath).exists())
    }

    @Test
    fun openingARecordingStartsDetailsAndRecordingPassesTheCameraAndMicrophoneGate() {
        seed(Triple("SF1001", "shipping", today + 60_000))
        val activity = open()
        settle { shown("SF1001") }
        compose.onNodeWithText("SF1001").performClick()
        // nextStartedActivity removes the intent it returns, so the later call sees only the
        // recording launch.
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(NativeRecordingDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("id-SF1001", details.getStringExtra("recording_id"))

        // Without permission the system prompt is asked; a denial shows the explanation.
        compose.onNodeWithText("退货录像").performClick()
        // Robolectric records the permission request instead of showing a dialog, so the result is
        // delivered by hand with every permission denied.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        settle { shown("需要相机和麦克风权限") }
        compose.onNodeWithText("暂不录像").performClick()
        // With both permissions granted, the next tap passes the gate and starts the recording
        // screen in return mode.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("退货录像").performClick()
        val recording = shadowOf(activity).nextStartedActivity
        assertEquals(NativeMainActivity::class.java.name, recording.component!!.className)
        assertEquals("return", recording.getStringExtra("recording_operation_mode"))
    }
}

/*
 * Robolectric UI tests for the recording details, share and playback screens, run against one
 * recording row and a 1 MiB file of random bytes that setUp writes before each test. Each test
 * launches an activity through launch, which keeps the scenario so tearDown can close it and then
 * wait for every database handle to close. The dao helper opens the database, runs one query and
 * releases it again, so tests can poll the stored row while the screen is open.
 */
package app.talsaria.mobile.native_ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.TestAccess
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RecordingEntity
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Details, share and playback of a recording that the test puts in the database. */
@RunWith(AndroidJUnit4::class)
class RecordingScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()
    /**
     * Lives under filesDir, which is one of the paths given free space in setUp, and is the path
     * stored in the test row.
     */
    private val video = File(app.filesDir, "recordings/r1.mp4")
    private var scenario: ActivityScenario<*>? = null

    @Before
    fun setUp() {
        TestAccess.authorize()
        TestAccess.bindRoomInvalidation()
        TestAccess.freshWorkManager()
        // 16 GB free wherever the share and album code asks.
        listOf("/", app.filesDir.path, app.cacheDir.path).forEach { ShadowStatFs.registerStats(it, 4_000_000, 4_000_000, 4_000_000) }
        video.parentFile!!.mkdirs()
        // A fixed seed gives the same 1_048_576 bytes on every run; that size is what the details
        // screen shows as 1.0 MB.
        video.writeBytes(Random(1).nextBytes(1_048_576))
        // The end time is 65_000 ms after the start, which the details screen renders as 01:05.
        dao { upsert(RecordingEntity("r1", "SF1234567890", video.path, 1_700_000_000_000, 1_700_000_065_000, "PENDING", null)) }
    }

    /**
     * Acquires the database and releases it through use for each call, so a waitUntil that polls
     * through here takes no long-lived handle, and tearDown's wait for closed databases does not
     * hang.
     */
    private fun <T> dao(block: suspend app.talsaria.mobile.native_db.RecordingDao.() -> T): T =
        NativeRecordingDatabase.acquire(app).use { runBlocking { it.database.recordingDao().block() } }

    @After
    fun tearDown() {
        scenario?.close()
        TestAccess.awaitDatabasesClosed()
    }

    private fun <A : Activity> launch(intent: Intent): ActivityScenario<A> = ActivityScenario.launch<A>(intent).also { scenario = it }

    private fun openDetails(): ActivityScenario<NativeRecordingDetailsActivity> =
        launch<NativeRecordingDetailsActivity>(
            Intent(app, NativeRecordingDetailsActivity::class.java).putExtra(NativeRecordingDetailsActivity.EXTRA_RECORDING_ID, "r1"),
        ).also { compose.waitUntil(30_000) { compose.onAllNodesWithText("SF1234567890").fetchSemanticsNodes().isNotEmpty() } }

    @Test
    fun detailsShowTheRecordingAndSaveAnEdit() {
        openDetails()
        compose.onNodeWithText("1.0 MB").assertExists()
        compose.onNodeWithText("01:05").assertExists()
        compose.onNodeWithContentDescription("编辑录像信息").performClick()
        // Index 1 picks the second editable field in the edit form; the wait on remark below
        // confirms that this field feeds the remark column.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("易碎品")
        compose.onNodeWithText("保存").performClick()
        // Saving is asynchronous, so this polls the stored row rather than the screen.
        compose.waitUntil(30_000) { dao { find("r1") }?.remark == "易碎品" }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("易碎品").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deleteRemovesTheFileAndTheRow() {
        val scenario = openDetails()
        compose.onNodeWithText("删除").performClick()
        // The first click opens a confirmation dialog with a button of the same label, so this
        // matcher keeps only the node inside the dialog.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        // The row is still found after deletion, marked with captureState DELETED, while the file
        // itself is gone.
        compose.waitUntil(30_000) { dao { find("r1") }?.captureState == "DELETED" }
        assertFalse(video.exists())
        // onActivity runs on the main thread and cannot return a value, so the flag is copied out
        // through a local variable.
        compose.waitUntil(5_000) { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }
    }

    @Test
    fun shareMakesAChooserWithACopyOfTheVideo() {
        val scenario = openDetails()
        compose.onNodeWithText("分享").performClick()
        compose.onNodeWithText("分享录像").performClick()
        var chooser: Intent? = null
        compose.waitUntil(30_000) {
            // nextStartedActivity removes the intent it returns, so the elvis keeps the first
            // chooser once it has been seen instead of overwriting it on the next poll.
            scenario.onActivity { chooser = chooser ?: shadowOf(it).nextStartedActivity }
            chooser != null
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", send.type)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is served through the app's native_share provider and not as a plain file
        // URI.
        assertEquals("${app.packageName}.native_share", stream.authority)
        // The chooser gets a copy in the share cache, not the recording itself.
        assertArrayEquals(video.readBytes(), File(app.cacheDir, stream.path!!.replaceFirst("/native_shares/", "native-shares/")).readBytes())
    }

    @Test
    fun playbackFallsBackToTheSystemPlayerThroughTheProvider() {
        val scenario = launch<NativePlaybackActivity>(
            Intent(app, NativePlaybackActivity::class.java).putExtra(NativePlaybackActivity.EXTRA_PATH, video.path),
        )
        // The random bytes are no MP4, so ExoPlayer reports an error and the fallback appears.
        var button: Button? = null
        // The fallback is a classic View button and not a Compose node, so compose.waitUntil
        // cannot find it and the test polls by hand with its own 30 second deadline.
        val deadline = System.currentTimeMillis() + 30_000
        while (button == null && System.currentTimeMillis() < deadline) {
            // One clock for all loopers: moving it lets the player thread's delayed work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            scenario.onActivity { activity ->
                button = activity.window.decorView.systemPlayerButton()?.takeIf { it.visibility == View.VISIBLE }
            }
            // A real sleep gives the player's background thread wall-clock time between idles of
            // the main looper.
            Thread.sleep(50)
        }
        var view: Intent? = null
        // If the deadline passed without the button appearing, button!! fails the test here; the
        // click should start the view intent at once.
        scenario.onActivity { button!!.performClick(); view = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        assertEquals("video/mp4", view!!.type)
        assertEquals("${app.packageName}.system_player_provider", view!!.data!!.authority)
        // The provider's own getType and openInputStream must match the intent: same MIME type and
        // the exact bytes of the recording.
        assertEquals("video/mp4", app.contentResolver.getType(view!!.data!!))
        assertArrayEquals(video.readBytes(), app.contentResolver.openInputStream(view!!.data!!)!!.use { it.readBytes() })
    }

    /**
     * findViewsWithText searches this view and all its descendants for text containing the label,
     * and only a Button among the matches is returned.
     */
    private fun View.systemPlayerButton(): Button? {
        val found = ArrayList<View>()
        findViewsWithText(found, "使用系统播放器", View.FIND_VIEWS_WITH_TEXT)
        return found.filterIsInstance<Button>().firstOrNull()
    }
}

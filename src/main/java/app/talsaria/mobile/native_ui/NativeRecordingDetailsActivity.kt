/*
 * Shows one stored recording, plays its local video file with Media3 ExoPlayer, and offers
 * editing, copying the tracking number, sharing, saving to the album, opening the clip editor and
 * deletion. Compose state fields feed the screen, and loadRecord refills them on every authorized
 * start. startPlayer builds a player only once a loaded record, an attached PlayerView, a started
 * lifecycle and authorization all exist, so both the load path and the view factory call it. The
 * busy flag lets only one share, save or delete run at a time. onStop and onAccessRevoked cancel
 * running jobs and release the player; playback position and play state survive through
 * rememberPlayback and the saved instance state.
 */
package app.talsaria.mobile.native_ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.ErrorMessageProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.PlayerView
import app.talsaria.mobile.RecordingCodecPolicy
import app.talsaria.mobile.access.NativeAccessProvider
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.repository.LocalRecordingActionsProvider
import app.talsaria.mobile.feature.history.R
import app.talsaria.mobile.native_db.RecordingEntity
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeRecordingDetailsActivity : NativeProtectedActivity() {
    companion object {
        const val EXTRA_RECORDING_ID = "recording_id"
    }

    /**
     * Null until a load succeeds, and reset to null when a load fails; the share sheet, edit
     * sheet, order details and delete dialog are only composed while it is non-null.
     */
    private var record by mutableStateOf<RecordingEntity?>(null)
    private var sizeLabel by mutableStateOf("读取中")
    /**
     * Placeholder until a load computes it from timestamps; the player listener later replaces it
     * with the decoded duration.
     */
    private var durationLabel by mutableStateOf("未确认")
    private var notice by mutableStateOf<String?>(null)
    private var editError by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)
    /**
     * 0 hides the edit sheet; any other value shows it, and the sheet gets a flag that is true
     * only for 2. The details button opens it with 1, and the value is kept across recreation.
     */
    private var editKind by mutableIntStateOf(0)
    private var showShare by mutableStateOf(false)
    private var shareError by mutableStateOf<String?>(null)
    private var shareStatus by mutableStateOf<String?>(null)
    /**
     * Job of the latest share or album save, kept so closing the sheet, onStop and onAccessRevoked
     * can cancel it.
     */
    private var shareOperation: Job? = null

    /**
     * Empty when the extra is missing, which makes onAuthorizedCreate finish at once.
     */
    internal val recordingId: String get() = intent.getStringExtra(EXTRA_RECORDING_ID).orEmpty()
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var loadJob: Job? = null
    /**
     * Position and play-when-ready are stored here by rememberPlayback or restored from the
     * bundle, then applied by the next startPlayer.
     */
    private var position: Long = 0L
    private var playWhenReady = false

    override fun onAuthorizedCreate(savedInstanceState: Bundle?) {
        if (recordingId.isBlank()) {
            finish()
            return
        }
        @Suppress("DEPRECATION")
        run {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // The same opaque color is used for both the light and dark variants of the status bar
        // style.
        val surface = Color.rgb(0xF5, 0xF5, 0xF7)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(surface, surface),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        position = savedInstanceState?.getLong("position") ?: 0L
        playWhenReady = savedInstanceState?.getBoolean("playWhenReady") ?: false
        editKind = savedInstanceState?.getInt("editKind") ?: 0
        showShare = savedInstanceState?.getBoolean("showShare") ?: false
        // Restored so a permission result that arrives after the activity is recreated is still
        // acted on rather than ignored.
        pendingAlbumPermission = savedInstanceState?.getBoolean("pendingAlbumPermission") ?: false
        setContent {
            RecordingDetailsTheme {
                var showDelete by rememberSaveable { mutableStateOf(false) }
                var showOrderDetails by rememberSaveable { mutableStateOf(false) }
                var fullscreen by rememberSaveable { mutableStateOf(false) }
                // Fullscreen only takes effect with a loaded record, so the system bars stay
                // visible while nothing can be played.
                val immersive = fullscreen && record != null
                // Enabled only in fullscreen, so Back leaves fullscreen first instead of finishing
                // the activity.
                BackHandler(fullscreen) { fullscreen = false }
                // Keyed on immersive, so it reruns on every change; the bar behavior is read
                // before it is changed, and that earlier value is what gets passed on to
                // FullscreenRestoreEffect.
                DisposableEffect(immersive) {
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    val oldBehavior = controller.systemBarsBehavior
                    if (immersive) {
                        controller.systemBarsBehavior =
                            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        controller.hide(WindowInsetsCompat.Type.systemBars())
                    }
                    FullscreenRestoreEffect(immersive, controller, oldBehavior)
                }
                // Player moves between normal and fullscreen layout without being recreated
                val playerContent = remember { movableContentOf { DetailsPlayer() } }
                // The callbacks are positional: delete and share pause the player before showing
                // their dialog or sheet.
                RecordingDetailsScreen(record, sizeLabel, durationLabel, busy, notice, { finish() },
                    { openEditor(1) },
                    {
                        // Copies nothing if the record has not loaded yet.
                        record?.let {
                            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                                ClipData.newPlainText("快递单号", it.trackingNumber))
                            toast("快递单号已复制")
                        }
                    }, { player?.pause(); showDelete = true }, openClipEditorShortcutAction,
                    { player?.pause(); shareError = null; showShare = true }, { showOrderDetails = true }, { loadRecord() },
                    immersive,
                    { fullscreen = it }, playerContent)
                record?.let { current ->
                    if (showShare) RecordingShareSheet(busy, shareStatus, shareError, saveToAlbumAction, { runShareAction(false) }, openClipEditorAction) {
                        // Closing the sheet also cancels any share or album save still running.
                        shareOperation?.cancel()
                        showShare = false
                        shareError = null
                    }
                    // Dismissal is ignored while a save is running, so the sheet stays open to
                    // show its result or error.
                    if (editKind != 0) RecordingEditSheet(current, editKind == 2, busy, editError, { if (!busy) { editKind = 0; editError = null } }, saveAction)
                    if (showOrderDetails) NativeOrderDetails(current) { showOrderDetails = false }
                    if (showDelete) {
                        // The warning text depends on whether the backup state is VERIFIED;
                        // dismissing is blocked while busy.
                        AlertDialog(onDismissRequest = { if (!busy) showDelete = false }, confirmButton = {
                            TextButton(onClick = { showDelete = false; delete() }, enabled = !busy) { Text("删除") }
                        }, dismissButton = {
                            TextButton(onClick = { showDelete = false }, enabled = !busy) { Text("取消") }
                        }, title = { Text("删除本机录像？") }, text = {
                            Text("删除单号 ${current.trackingNumber} 的本机录像和列表记录" +
                                if (current.backupState == "VERIFIED") "，电脑上的备份会保留" else "，这段录像尚未确认电脑备份，删除后无法恢复")
                        })
                    }
                }
            }
        }
    }

    @OptIn(UnstableApi::class)
    @Composable
    private fun DetailsPlayer() {
        // Because the player content is movable, this view survives a switch between normal and
        // fullscreen layout. The factory either attaches the existing player or starts one,
        // because startPlayer returns early while no PlayerView is set. onRelease clears the field
        // only if it still points at this view, so a newer view is not lost.
        AndroidView(
            factory = { context ->
                val view = LayoutInflater.from(context).inflate(R.layout.native_details_player, null, false) as PlayerView
                view.setShutterBackgroundColor(Color.BLACK)
                view.setKeepContentOnPlayerReset(true)
                view.setControllerAutoShow(false)
                view.hideController()
                view.setErrorMessageProvider(ErrorMessageProvider<PlaybackException> { error ->
                    android.util.Pair.create(0, error.errorCodeName)
                })
                playerView = view
                if (player == null) startPlayer() else view.setPlayer(player)
                view
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { view ->
                view.setPlayer(null)
                if (playerView === view) playerView = null
            },
        )
        // Shown after the player reports an error; it opens NativePlaybackActivity with the
        // record's file path.
        if (playbackFailed) {
            Column(Modifier.fillMaxWidth().safeDrawingPadding().padding(start = 12.dp, top = 64.dp, end = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Button(onClick = { startActivity(Intent(this@NativeRecordingDetailsActivity, NativePlaybackActivity::class.java).putExtra(NativePlaybackActivity.EXTRA_PATH, record?.filePath)) }) { Text("在应用内播放") }
            }
        }
    }

    /**
     * Reloads on every start because onStop cancels the load and releases the player.
     */
    override fun onAuthorizedStart() { loadRecord() }

    /**
     * Cancels any earlier load, reads the entity and file size on the IO dispatcher, then updates
     * the labels on the main thread.
     */
    private fun loadRecord() {
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                val (entity, size) = withContext(Dispatchers.IO) { loadRecordWithSize() }
                record = entity
                // Size in MiB with one decimal, e.g. 5,242,880 bytes gives 5.0 MB; a null size
                // gives the unavailable label.
                sizeLabel = size?.let { String.format(Locale.getDefault(), "%.1f MB", it / 1_048_576.0) } ?: "文件不可用"
                // Without a finish time the label stays unconfirmed; 90,500 ms of recording gives
                // 01:30.
                durationLabel = entity.finishedAtMillis?.let { formatDuration(it - entity.startedAtMillis) } ?: "未确认"
                notice = if (size == null || size == 0L) missingFileMessage(entity) else null
                // A missing or empty file drops any player and clears the failure flag; the
                // startPlayer call below then returns early on the file check.
                if (notice != null) { releasePlayer(); playbackFailed = false }
                startPlayer()
            } catch (error: Exception) {
                // Cancellation is rethrown so a cancelled load is not reported as a failure.
                if (error is CancellationException) throw error
                releasePlayer(); record = null
                notice = error.message ?: "录像详情读取失败"
            }
        }
    }

    private fun missingFileMessage(entity: RecordingEntity): String = when {
        entity.backupState == "VERIFIED" -> "本机文件不可用，可前往备份电脑查看"
        else -> "本机录像文件不可用"
    }

    /**
     * True only for an existing, non-empty file; otherwise the message goes to the screen notice,
     * the share sheet error and a toast.
     */
    private fun requireLocalFile(entity: RecordingEntity): Boolean {
        val file = File(entity.filePath)
        if (file.isFile && file.length() > 0L) return true
        notice = missingFileMessage(entity)
        shareError = notice
        toast(requireNotNull(notice))
        return false
    }

    private fun openEditor(kind: Int) { player?.pause(); editError = null; editKind = kind }

    internal fun openClipEditor() {
        val current = record ?: return
        // Only finished captures with a usable local file can be edited, and never while another
        // action is busy.
        if (busy || current.captureState != "FINISHED" || !requireLocalFile(current)) return
        player?.pause(); showShare = false; shareError = null
        startActivity(Intent(this, NativeShareActivity::class.java).putExtra(NativeShareActivity.EXTRA_RECORDING_ID, current.recordingId))
    }

    /**
     * Declared here, but property initializers run at construction, before onAuthorizedCreate
     * restores it. The launcher below is also created at construction, which is when
     * registerForActivityResult must be called.
     */
    private var pendingAlbumPermission = false
    private val albumPermission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!pendingAlbumPermission) return@registerForActivityResult
        pendingAlbumPermission = false
        if (granted) runShareAction(true) else shareError = "保存到手机相册需要存储权限，可在系统设置中允许后重试"
    }

    internal fun saveToAlbum() {
        if (busy || pendingAlbumPermission) return
        val current = record ?: return
        if (!requireLocalFile(current)) return
        // Storage permission is only requested up to API 28; newer versions go straight to the
        // save.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            pendingAlbumPermission = true
            albumPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else runShareAction(true)
    }

    /**
     * Marks the activity busy, verifies access, loads the finished recording off the main thread,
     * then either saves it to the album or copies it to a temporary file and starts a share
     * chooser.
     */
    private fun runShareAction(saveToAlbum: Boolean) {
        if (busy || isFinishing) return
        val current = record ?: return
        if (!requireLocalFile(current)) return
        busy = true
        shareError = null
        shareStatus = if (saveToAlbum) "正在保存到手机相册" else "正在准备分享视频"
        shareOperation = lifecycleScope.launch {
            var copy: File? = null
            // The temporary copy is only removed when it was never handed to a share target
            var shared = false
            try {
                // A false result aborts with a message shown in the sheet.
                if (!verifyProtectedEntry()) throw NativeVideoShareException("授权校验未通过")
                val verified = withContext(Dispatchers.IO) { loadFinishedRecording() }
                if (saveToAlbum) {
                    saveNativeRecordingToAlbum(this@NativeRecordingDetailsActivity, File(verified.filePath), verified.trackingNumber)
                    showShare = false
                    toast("已保存到手机相册")
                } else {
                    val output = copyNativeRecordingForShare(this@NativeRecordingDetailsActivity, File(verified.filePath))
                    copy = output
                    // Stops here if the job was cancelled during the copy, so no share starts and
                    // the finally block deletes the copy.
                    ensureActive()
                    val access = (application as NativeAccessProvider).nativeAccess
                    // Authorization and the started lifecycle are checked again because either can
                    // change while the copy is written.
                    if (!access.isAuthorized() || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        throw NativeVideoShareException("请返回详情页重新分享")
                    }
                    startActivity(nativeVideoShareIntent(this@NativeRecordingDetailsActivity, output))
                    shared = true
                    showShare = false
                }
            } catch (error: Exception) {
                if (error is CancellationException) {
                    shareError = "操作已取消，可重试"
                    throw error
                }
                shareError = error.message ?: if (saveToAlbum) "保存到相册失败，请重试" else "分享失败，请重试"
            } finally {
                // NonCancellable lets the temporary file be deleted even when the job was
                // cancelled.
                if (!shared) copy?.let { withContext(NonCancellable + Dispatchers.IO) { deleteTempFile(it) } }
                busy = false
                shareStatus = null
            }
        }
    }

    /**
     * After a verified edit, closes the sheet and reloads the record so the screen shows the new
     * values; errors stay in the sheet.
     */
    internal fun save(tracking: String, mode: String, remark: String) {
        if (busy) return
        busy = true; editError = null
        lifecycleScope.launch {
            try {
                if (!verifyProtectedEntry()) throw IllegalStateException("授权校验未通过，未保存修改")
                (application as LocalRecordingActionsProvider).editLocalRecording(recordingId, tracking, mode, remark)
                editKind = 0; loadRecord(); toast("录像信息已保存")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                editError = error.message ?: "保存失败，请重试"
            } finally { busy = false }
        }
    }

    /**
     * The player is released before the file is deleted; if the delete fails, playback is started
     * again and the error shown as a notice.
     */
    private fun delete() {
        if (busy) return
        busy = true
        lifecycleScope.launch {
            try {
                if (!verifyProtectedEntry()) throw IllegalStateException("授权校验未通过，未删除录像")
                releasePlayer()
                (application as LocalRecordingActionsProvider).deleteLocalRecording(recordingId)
                toast("本机录像已删除"); finish()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                notice = error.message ?: "删除失败，请重试"; startPlayer()
            } finally { busy = false }
        }
    }

    /**
     * Set by the player listener and reset whenever a new player is built; it controls the
     * fallback playback button.
     */
    private var playbackFailed by mutableStateOf(false)

    @OptIn(UnstableApi::class)
    private fun startPlayer() {
        // Silently does nothing unless there is no player yet, the lifecycle is started and access
        // is authorized.
        if (player != null || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || !(application as NativeAccessProvider).nativeAccess.isAuthorized()) return
        val current = record ?: return
        val surface = playerView ?: return
        // Only FINISHED or INTERRUPTED captures are playable, and only with a non-empty file.
        if (current.captureState !in setOf("FINISHED", "INTERRUPTED")) return
        val file = File(current.filePath); if (!file.isFile || file.length() <= 0L) return
        // Decoder fallback is always enabled; software decoders are preferred when the codec
        // policy for this manufacturer asks for it.
        val factory = DefaultRenderersFactory(this).setEnableDecoderFallback(true)
        if (RecordingCodecPolicy(Build.MANUFACTURER).forceSoftwareDecoderPreferenceForPlayback())
            factory.setMediaCodecSelector(MediaCodecSelector.PREFER_SOFTWARE)
        playbackFailed = false
        player = ExoPlayer.Builder(this, factory).build().apply {
            surface.setPlayer(this)
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) { playbackFailed = true; surface.showController() }
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY && duration > 0) durationLabel = formatDuration(duration)
                }
            })
            // The stored position is applied before prepare, so playback resumes where it was.
            setMediaItem(MediaItem.fromUri(Uri.fromFile(file))); seekTo(position); prepare()
            // Playback resumes automatically only if it was playing before and neither the edit
            // sheet nor the share sheet is open.
            playWhenReady = this@NativeRecordingDetailsActivity.playWhenReady && editKind == 0 && !showShare
        }
    }

    /**
     * Without a player the stored values are left unchanged.
     */
    private fun rememberPlayback() {
        player?.let {
            position = it.currentPosition
            playWhenReady = it.playWhenReady
        }
    }

    /**
     * Position is recorded before the view is detached and the player released, so the next
     * startPlayer can resume.
     */
    private fun releasePlayer() {
        rememberPlayback()
        playerView?.setPlayer(null)
        player?.release(); player = null
    }

    /**
     * Cancels running work and frees the player while the activity is not visible;
     * onAuthorizedStart rebuilds both.
     */
    override fun onStop() {
        shareOperation?.cancel()
        loadJob?.cancel()
        releasePlayer()
        super.onStop()
    }

    /**
     * Same teardown as onStop, so nothing keeps running once access is revoked.
     */
    override fun onAccessRevoked() {
        shareOperation?.cancel()
        loadJob?.cancel()
        releasePlayer()
    }

    /**
     * The player state is captured first so the bundle holds the current position rather than the
     * one from the last release.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        rememberPlayback()
        outState.putLong("position", position)
        outState.putBoolean("playWhenReady", playWhenReady)
        outState.putInt("editKind", editKind)
        outState.putBoolean("showShare", showShare)
        outState.putBoolean("pendingAlbumPermission", pendingAlbumPermission)
        super.onSaveInstanceState(outState)
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    /**
     * Negative spans clamp to zero. From one hour on it gives H:MM:SS, e.g. 3,725,000 ms is 3725
     * s, shown as 1:02:05; shorter spans give MM:SS.
     */
    private fun formatDuration(millis: Long): String { val seconds = (millis / 1_000).coerceAtLeast(0); return if (seconds >= 3_600) String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3_600, (seconds / 60) % 60, seconds % 60) else String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60) }
}

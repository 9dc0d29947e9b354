/*
 * Plays one local recording file, optionally clipped to a millisecond window, in an ExoPlayer
 * inside a protected activity. onAuthorizedCreate validates the intent and builds the views.
 * startPlayer, reached from onAuthorizedStart, creates the player. onStop and onAccessRevoked
 * release it after copying position and play state into fields that onSaveInstanceState also
 * persists. When an unclipped file fails to play, a button hands it to an external player through
 * a content URI.
 */
package app.talsaria.mobile.native_ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.PlayerView
import app.talsaria.mobile.RecordingCodecPolicy
import app.talsaria.mobile.SystemVideoPlayerProvider
import app.talsaria.mobile.access.NativeAccessProvider
import app.talsaria.mobile.access.NativeProtectedActivity
import java.io.File

class NativePlaybackActivity : NativeProtectedActivity() {

    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var systemPlayerButton: Button? = null
    private var mediaUri: Uri? = null
    private var clipStart = 0L
    private var clipEnd: Long? = null
    private var position = 0L
    private var playWhenReady = true

    override fun onAuthorizedCreate(savedInstanceState: Bundle?) {
        // Any extra whose key starts with "remote_" rejects the launch before the path is even
        // read.
        if (intent.extras?.keySet().orEmpty().any { it.startsWith("remote_") }) {
            finish()
            return
        }
        val videoPath = intent.getStringExtra(EXTRA_PATH)
            ?.takeIf { it.isNotBlank() }
        if (videoPath == null) {
            finish()
            return
        }
        val media = videoPath
            .let { value ->
                if (value.startsWith("/")) Uri.fromFile(File(value)) else Uri.parse(value)
            }
            .takeIf { it.scheme == ContentResolver.SCHEME_FILE && it.authority.isNullOrEmpty() }
            ?.path
            ?.let(::File)
            ?.takeIf { it.isFile && it.length() > 0 }
        if (media == null) {
            Toast.makeText(this, "仅支持播放可用的本机录像文件", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The URI is rebuilt from the resolved File, so later code always sees a plain file URI.
        mediaUri = Uri.fromFile(media)
        clipStart = intent.getLongExtra(EXTRA_CLIP_START, 0L)
        // A null clipEnd means play to the end. The 0 default is never used because hasExtra is
        // checked first.
        clipEnd = intent.takeIf { it.hasExtra(EXTRA_CLIP_END) }?.getLongExtra(EXTRA_CLIP_END, 0L)
        // For example, start 5000 with end 5000 is rejected, as is any negative start.
        if (clipStart < 0 || (clipEnd != null && clipEnd!! <= clipStart)) {
            finish()
            return
        }
        // Restored values win over the defaults of position 0 and auto-play after a configuration
        // change.
        position = savedInstanceState?.getLong("position") ?: 0L
        playWhenReady = savedInstanceState?.getBoolean("playWhenReady") ?: true
        playerView = PlayerView(this).apply {
            setErrorMessageProvider { Pair.create(0, "录像播放失败，请返回录像列表刷新后重试") }
        }
        systemPlayerButton = Button(this).apply {
            text = "使用系统播放器"
            visibility = View.GONE
            setOnClickListener { openSystemPlayer() }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                fitsSystemWindows = true
                addView(systemPlayerButton)
                // Height 0 with weight 1 gives the player all the space left below the button.
                addView(playerView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ))
            },
        )
    }

    override fun onAuthorizedStart() {
        startPlayer()
    }

    private fun startPlayer() {
        // Authorization and the file are rechecked here because the file may have vanished between
        // create and start.
        if (!(application as NativeAccessProvider).nativeAccess.isAuthorized()) return
        val uri = mediaUri ?: return
        val file = uri.path?.let(::File) ?: return
        if (!file.isFile || file.length() <= 0) {
            Toast.makeText(this, "本机录像文件不可用", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val view = playerView ?: return
        // This keeps a second player from being built when start runs again without an intervening
        // stop.
        if (player != null) return
        val renderers = DefaultRenderersFactory(this).apply {
            setEnableDecoderFallback(true)
            if (RecordingCodecPolicy(Build.MANUFACTURER).forceSoftwareDecoderPreferenceForPlayback()) {
                setMediaCodecSelector(MediaCodecSelector.PREFER_SOFTWARE)
            }
        }
        player = ExoPlayer.Builder(this, renderers).build()
            .also { created ->
                view.player = created
                created.addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        view.showController()
                        // The button is offered only for an unclipped file, because the hand-off
                        // passes the whole file and no clip window.
                        if (uri.scheme == ContentResolver.SCHEME_FILE && clipEnd == null && clipStart == 0L) {
                            systemPlayerButton?.visibility = View.VISIBLE
                        }
                    }
                })
                val clip = MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(clipStart)
                    .apply { clipEnd?.let { setEndPositionMs(it) } }
                    .build()
                created.setMediaItem(
                    MediaItem.Builder()
                        .setUri(uri)
                        .setClippingConfiguration(clip)
                        .build(),
                )
                // The position is relative to the clipped item, so 0 plays from clipStart.
                created.seekTo(position)
                created.prepare()
                created.playWhenReady = playWhenReady
            }
    }

    private fun openSystemPlayer() {
        if (!(application as NativeAccessProvider).nativeAccess.isAuthorized()) return
        val uri = mediaUri ?: return
        if (uri.scheme != ContentResolver.SCHEME_FILE) return
        val file = uri.path?.let(::File) ?: return
        try {
            // error() throws IllegalStateException, which the catch below turns into a toast of
            // this message.
            if (!file.isFile) error("本机录像文件不可用")
            // The file is exposed through a provider token rather than its path. The read grant
            // flag plus ClipData let the receiving app open the content URI.
            val token = SystemVideoPlayerProvider.register(file)
            val authority = "$packageName.system_player_provider"
            val contentUri = Uri.parse("content://$authority/$token")
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "video/mp4")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri("录像", contentUri)
            }
            startActivity(intent)
        } catch (error: Exception) {
            Toast.makeText(
                this,
                when (error) {
                    is ActivityNotFoundException -> "没有可用的系统播放器"
                    else -> error.message ?: "系统播放器打开失败"
                },
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Does nothing when no player exists, so the values saved earlier are kept.
     */
    private fun rememberPlayback() {
        player?.let {
            position = it.currentPosition
            playWhenReady = it.playWhenReady
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        rememberPlayback()
        outState.putLong("position", position)
        outState.putBoolean("playWhenReady", playWhenReady)
        super.onSaveInstanceState(outState)
    }

    /**
     * The player is released on every stop, and onAuthorizedStart rebuilds it at the remembered
     * position.
     */
    override fun onStop() {
        rememberPlayback()
        playerView?.player = null
        player?.release()
        player = null
        super.onStop()
    }

    /**
     * Same teardown as onStop, but the activity stays open. startPlayer returns early while
     * isAuthorized is false.
     */
    override fun onAccessRevoked() {
        rememberPlayback()
        playerView?.player = null
        player?.release()
        player = null
    }

    /**
     * Intent extras are the recording path and the optional clip bounds in milliseconds.
     */
    companion object {
        const val EXTRA_PATH = "video_path"
        const val EXTRA_CLIP_START = "clip_start_ms"
        const val EXTRA_CLIP_END = "clip_end_ms"
    }
}

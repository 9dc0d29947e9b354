package app.talsaria.mobile.native_ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Keeps camera and microphone consent separate. The microphone is only
 * requested when audio recording is asked for.
 */
internal class NativeCameraPermissionGate(
    private val activity: Activity,
    private val requestCode: Int = REQUEST_CODE,
) {
    /**
     * The request markers persist across launches in private app preferences.
     */
    private val preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun markRequested(requireAudio: Boolean) {
        preferences.edit()
            .putBoolean(CAMERA_REQUESTED, true)
            .putBoolean(AUDIO_REQUESTED, requireAudio || preferences.getBoolean(AUDIO_REQUESTED, false))
            .apply()
    }

    fun isGranted(requireAudio: Boolean): Boolean {
        val cameraGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        // Audio counts as granted when recording is not asked for.
        val audioGranted = !requireAudio || ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        return cameraGranted && audioGranted
    }

    fun permissions(requireAudio: Boolean): Array<String> = buildList {
        add(Manifest.permission.CAMERA)
        if (requireAudio) add(Manifest.permission.RECORD_AUDIO)
    }.toTypedArray()

    fun request(requireAudio: Boolean) {
        // Marked before prompting so isPermanentlyDenied can tell a prior request apart from the
        // first run.
        markRequested(requireAudio)
        ActivityCompat.requestPermissions(activity, permissions(requireAudio), requestCode)
    }

    fun shouldExplain(requireAudio: Boolean): Boolean =
        permissions(requireAudio).any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    /**
     * A permission counts as permanently denied once it was requested before,
     * is still not granted and no rationale is offered any more. The local
     * request marker distinguishes that state from first-run prompting.
     */
    fun isPermanentlyDenied(requireAudio: Boolean): Boolean =
        permissions(requireAudio).any { permission ->
            val wasRequested = permission == Manifest.permission.CAMERA && preferences.getBoolean(CAMERA_REQUESTED, false) ||
                permission != Manifest.permission.CAMERA && preferences.getBoolean(AUDIO_REQUESTED, false)
            // Any permission other than the camera reads the audio marker, because permissions()
            // adds only RECORD_AUDIO besides it.
            wasRequested &&
                ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }

    fun openAppSettings() {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package URI opens this app's own details screen.
                data = Uri.parse("package:${activity.packageName}")
            },
        )
    }

    /**
     * The result count must match permissions(requireAudio), 2 with audio and 1 without, so an
     * empty array never counts as satisfied.
     */
    fun isRequestSatisfied(grantResults: IntArray, requireAudio: Boolean): Boolean =
        grantResults.size == (if (requireAudio) 2 else 1) &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    companion object {
        const val REQUEST_CODE = 4201
        private const val PREFERENCES_NAME = "native_camera_permissions"
        private const val CAMERA_REQUESTED = "cameraRequested"
        private const val AUDIO_REQUESTED = "audioRequested"
    }
}

/*
 * Runs the home screen behind an authorization gate, showing a startup screen until access is
 * granted. After authorization it restores saved state, starts a startup job (settings reconcile,
 * database migration, backup runtime) and composes the home UI under a startup overlay that stays
 * until the content reports ready. Recording entry is a small state machine: the chosen mode is
 * held in pendingRecordingMode while audio and camera permissions are checked or requested.
 * NativeMainActivity is launched for a result only when permissions are granted and the activity
 * is in the foreground, and recordingNavigationPending blocks duplicate launches. The foreground
 * flag, set in onAuthorizedStart and cleared in onStop or onAccessRevoked, gates navigation and is
 * passed on to the backup runtime.
 */
package app.talsaria.mobile.native_ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.NativeBackupActivity
import app.talsaria.mobile.NativeBackupRuntime
import app.talsaria.mobile.access.NativeBarcodeSearchProvider
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.native_db.NativeMigrationCoordinator
import app.talsaria.mobile.storage.NativeSettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NativeHomeActivity : NativeProtectedActivity() {
	private var query by mutableStateOf("")
	/**
	 * Set only after the startup job finishes every step, so NativeHomeScreen is never composed
	 * over a failed or partial startup.
	 */
	private var ready by mutableStateOf(false)
	/**
	 * Only ever set to true; it removes the startup overlay, switches window styling and unlocks
	 * recording entry.
	 */
	private var contentReady by mutableStateOf(false)
	private var startupError by mutableStateOf<String?>(null)
	private var migrationNotice by mutableStateOf<String?>(null)
		/**
		 * Kept so prepareHome can ignore calls while a run is active and onAccessRevoked can
		 * cancel it.
		 */
		private var startupJob: Job? = null
		private var foreground = false
		private var backupRuntime: NativeBackupRuntime? = null
		private val recordingPermissionGate by lazy { NativeCameraPermissionGate(this) }
		/**
		 * Non-null means a recording entry is waiting for permission or foreground; only
		 * "shipping" or "return" is ever stored.
		 */
		private var pendingRecordingMode: String? = null
		private var recordingPermissionDialog by mutableStateOf(false)
		private var recordingStartupError by mutableStateOf<String?>(null)
		/**
		 * True from launching NativeMainActivity until its result arrives or the activity starts
		 * again.
		 */
		private var recordingNavigationPending = false
		private val recordingEntry = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
			recordingNavigationPending = false
			// A result without the extra sets the error to null, so any earlier error dialog is
			// replaced, not kept.
			recordingStartupError = result.data
				?.getStringExtra(NativeMainActivity.EXTRA_STARTUP_ERROR)
		}
		private val barcodeSearch = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
			if (result.resultCode == RESULT_OK) {
				// Only RESULT_OK with a non-blank tracking number replaces the query; a cancelled
				// or empty scan leaves it unchanged.
				result.data?.getStringExtra("search_tracking_number")
					?.takeIf { it.isNotBlank() }
					?.let { query = it }
			}
		}
			private val recordingPermissions = registerForActivityResult(
				ActivityResultContracts.RequestMultiplePermissions(),
			) { result ->
				if (recordingPermissionGate.isGranted(requireAudio = true)) {
					enterPendingRecording()
				} else {
					recordingPermissionDialog = true
				}
			}

	override fun onAwaitingAuthorization() {
		configureNativeStartupWindow(this)
		setContent(content = NativeHomeActivityComposableSingletons.startupScreen)
	}

	override fun onAuthorizedCreate(savedInstanceState: Bundle?) {
		query = savedInstanceState?.getString("homeQuery").orEmpty()
		// The elvis keeps an error already set by the recording result callback rather than
		// overwriting it with the saved one.
		recordingStartupError = recordingStartupError ?: savedInstanceState?.getString("recordingStartupError")
		pendingRecordingMode = savedInstanceState?.getString("pendingRecordingMode")
			?.takeIf { it in setOf("shipping", "return") }
		recordingPermissionDialog = recordingPermissionDialog
			|| savedInstanceState?.getBoolean("recordingPermissionDialog") == true
		configureNativeStartupWindow(this)
		prepareHome()
		setContent {
			// Runs after every successful composition, so the window styling always matches the
			// current contentReady value.
			SideEffect {
				if (contentReady) {
					configureHomeWindow()
				} else {
					configureNativeStartupWindow(this)
				}
			}
				Box(contentAlignment = Alignment.TopStart) {
					if (ready) {
						NativeHomeScreen(
							query = query,
							onQuery = { query = it },
							onSettings = { navigate(Intent(this@NativeHomeActivity, NativeSettingsActivity::class.java)) },
							onBarcode = {
								barcodeSearch.launch((application as NativeBarcodeSearchProvider).barcodeSearchIntent(this@NativeHomeActivity))
							},
							onRecord = ::requestRecordingEntry,
							onCloudBackup = { navigate(Intent(this@NativeHomeActivity, NativeBackupActivity::class.java)) },
							onOpenRecording = { recordingId ->
								navigate(
									Intent(this@NativeHomeActivity, NativeRecordingDetailsActivity::class.java)
										.putExtra(NativeRecordingDetailsActivity.EXTRA_RECORDING_ID, recordingId),
								)
							},
							migrationNotice = migrationNotice,
							onContentReadyChange = { contentReady = true },
					)
				}
				// Drawn after the home screen inside the Box so it covers it; retry calls
				// prepareHome, which starts a new run only when none is active.
				if (!contentReady) Surface {
					NativeStartupScreen(
						message = startupError,
						onRetry = ::prepareHome,
						retryLabel = "重新读取",
						onPrivacy = { navigate(Intent(this@NativeHomeActivity, NativeSettingsActivity::class.java)) },
						privacyLabel = "设置",
					)
				}
			}
			if (recordingPermissionDialog) {
				MaterialTheme {
					// Chooses the confirm action: open app settings when the gate reports a
					// permanent denial, otherwise ask again.
					val permanentlyDenied = recordingPermissionGate.isPermanentlyDenied(requireAudio = true)
					AlertDialog(
						onDismissRequest = ::cancelRecordingEntry,
						confirmButton = {
							TextButton(
								onClick = {
									if (permanentlyDenied) recordingPermissionGate.openAppSettings()
									else {
										// The dialog is hidden before the new request so it does
										// not stay on screen under the system prompt.
										recordingPermissionDialog = false
										requestRecordingPermissions()
									}
								},
							) { Text(if (permanentlyDenied) "去设置" else "重新授权") }
						},
						dismissButton = { TextButton(onClick = ::cancelRecordingEntry, content = NativeHomeActivityComposableSingletons.skipRecordingButtonText) },
						title = NativeHomeActivityComposableSingletons.permissionTitle,
						text = NativeHomeActivityComposableSingletons.permissionText,
					)
				}
			}
			recordingStartupError?.let { error ->
				MaterialTheme {
					AlertDialog(
						onDismissRequest = { recordingStartupError = null },
						confirmButton = { TextButton(onClick = { recordingStartupError = null }, content = NativeHomeActivityComposableSingletons.gotItButtonText) },
						title = NativeHomeActivityComposableSingletons.recordingStartFailedTitle,
						text = { Text("$error\n\n可到设置导出并分享应用日志，便于排查") },
					)
				}
			}
		}
	}

	private fun configureHomeWindow() {
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
		window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
		val background = Color.rgb(248, 250, 252) // #f8fafc
		enableEdgeToEdge(
			statusBarStyle = SystemBarStyle.light(background, background),
			navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
		)
	}

	private fun requestRecordingEntry(mode: String) {
		// Ignored until the activity is in the foreground and the content is ready, and while a
		// launch or another entry is pending; a second quick tap on "shipping" therefore returns
		// here.
		if (!foreground || !contentReady || recordingNavigationPending || pendingRecordingMode != null) return
		// An unknown mode returns before any state changes.
		if (mode !in setOf("shipping", "return")) return
		pendingRecordingMode = mode
		val gate = recordingPermissionGate
		when {
			gate.isGranted(requireAudio = true) -> enterPendingRecording()
			// With a permanent denial the explanatory dialog is shown instead of launching a
			// request.
			gate.isPermanentlyDenied(requireAudio = true) -> recordingPermissionDialog = true
			else -> requestRecordingPermissions()
		}
	}

	private fun requestRecordingPermissions() {
		// Has no effect if the entry was cancelled or the activity has gone to the background.
		if (!foreground || pendingRecordingMode == null) return
		recordingPermissionGate.markRequested(requireAudio = true)
		recordingPermissions.launch(recordingPermissionGate.permissions(requireAudio = true))
	}

	private fun enterPendingRecording() {
		// When a check fails the mode stays pending, and onAuthorizedStart calls this again, for
		// example after the user returns from system settings.
		val mode = pendingRecordingMode ?: return
		if (!foreground || isFinishing || recordingNavigationPending || !recordingPermissionGate.isGranted(requireAudio = true)) return
		// Cleared before the launch so the same entry cannot fire twice.
		pendingRecordingMode = null
			recordingPermissionDialog = false
			recordingNavigationPending = true
			recordingEntry.launch(
				Intent(this, NativeMainActivity::class.java)
					.putExtra(NativeMainActivity.EXTRA_OPERATION_MODE, mode),
			)
		}

		private fun cancelRecordingEntry() {
			pendingRecordingMode = null
			recordingPermissionDialog = false
		}

		private fun prepareHome() {
			// A finished or failed run does not block a retry; only an active one does.
			if (startupJob?.isActive == true) return
			startupError = null
			startupJob = lifecycleScope.launch {
				try {
					// Settings are reconciled before migration, and the backup runtime is created
					// only after both steps succeed.
					NativeSettingsStore(this@NativeHomeActivity).reconcileLegacyAtCutover()
					val migration = NativeMigrationCoordinator(applicationContext).use { it.migrateNow() }
					// For example, 3 deferred recordings produce the notice "3 条旧录像需要检查，源文件已保留";
					// zero clears the notice.
					migrationNotice = if (migration.deferred > 0) {
						"${migration.deferred} 条旧录像需要检查，源文件已保留"
					} else {
						null
					}
					// Given the current foreground state because the app may have gone to the
					// background while the job ran.
					backupRuntime = NativeBackupRuntime(applicationContext).also { it.setForeground(foreground) }
					ready = true
				} catch (error: Exception) {
					// Keep cancellation semantics intact.
					if (error is CancellationException) throw error
					// Falls back to a fixed message when the exception has none, so the startup
					// screen always shows some text.
					startupError = error.message ?: "录像读取失败"
				}
			}
		}

	override fun onAuthorizedStart() {
		foreground = true
		// Reset here so a launch whose result callback never ran cannot block later recording
		// entries.
		recordingNavigationPending = false
		backupRuntime?.setForeground(true)
		backupRuntime?.refreshSettings()
		enterPendingRecording()
	}

	private fun navigate(intent: Intent) = startActivity(intent)

		override fun onSaveInstanceState(outState: Bundle) {
			// These keys must match the ones read back in onAuthorizedCreate.
			outState.putString("homeQuery", query)
			outState.putString("recordingStartupError", recordingStartupError)
			outState.putString("pendingRecordingMode", pendingRecordingMode)
			outState.putBoolean("recordingPermissionDialog", recordingPermissionDialog)
			super.onSaveInstanceState(outState)
		}

	override fun onStop() {
		// Cleared before super so recording entry and permission requests stop as soon as the
		// activity leaves view.
		foreground = false
		backupRuntime?.setForeground(false)
		super.onStop()
	}

	override fun onAccessRevoked() {
		foreground = false
		cancelRecordingEntry()
		startupJob?.cancel()
		// Nulled after close so a later onStart, onStop or onDestroy does not touch the closed
		// runtime.
		backupRuntime?.close()
		backupRuntime = null
	}

	override fun onDestroy() {
		backupRuntime?.close()
		super.onDestroy()
	}
	}

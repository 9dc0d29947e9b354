/*
 * Holds one immutable snapshot of work settings for recording, scanning, retention, external
 * scanner and camera choice, with defaults for every field after lanBackupAutoEnabled.
 */
package app.talsaria.mobile.storage

import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.domain.model.ScanRuleSettings
import app.talsaria.mobile.domain.model.WorkCameraSelection

/**
 * The scanRules default takes its domestic minimum from minimumBarcodeLength, so building with
 * minimumBarcodeLength = 8 and no scanRules gives domesticMinimumLength 8.
 */
data class NativeWorkSettings(
    val recordAudioEnabled: Boolean,
    val minimumBarcodeLength: Int,
    val workMode: String,
    val operationMode: String,
    val videoCodec: String,
    val recordingSpec: String,
    val recordingOrientation: String,
    val lanBackupAutoEnabled: Boolean,
    val maxVolumeEnabled: Boolean = true,
    val unbackedRetention: String = "days30",
    val backedRetention: String = "days7",
    val returnUnbackedRetention: String = "days3",
    val returnBackedRetention: String = "days1",
    val maxRecordingSeconds: Int = 0,
    val scanRules: ScanRuleSettings = ScanRuleSettings(domesticMinimumLength = minimumBarcodeLength),
    val duplicateScanRule: DuplicateScanRule = DuplicateScanRule.BLOCK,
    val externalScannerEnabled: Boolean = false,
    val workCamera: WorkCameraSelection = WorkCameraSelection(),
)

/*
 * Camera contract used by the recording controller; torch and probe fail with an unsupported error
 * unless an implementation overrides them.
 */
package app.talsaria.mobile.native_ui

internal interface NativeRecordingCamera : RecordingEnginePort {
    fun initialize(configuration: NativeCameraConfiguration, callback: (Result<NativeCameraInfo>) -> Unit)
    fun setScanning(enabled: Boolean)

    /**
     * The default reports failure synchronously through the callback instead of throwing.
     */
    fun setTorch(enabled: Boolean, callback: (Result<Boolean>) -> Unit) {
        callback(Result.failure(NativeCameraStateException("unsupported_torch", "当前相机不支持补光灯")))
    }

    fun probe(callback: (Result<String>) -> Unit) {
        callback(Result.failure(NativeCameraStateException("unsupported_probe", "当前相机不支持能力检测")))
    }
}

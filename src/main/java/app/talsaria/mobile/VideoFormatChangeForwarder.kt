/*
 * A no-argument callable whose every invocation runs the controller's
 * handleVideoEncoderOutputFormatChanged.
 */
package app.talsaria.mobile

internal class VideoFormatChangeForwarder(
    private val controller: ContinuousSegmentCamera,
) : () -> Unit by controller::handleVideoEncoderOutputFormatChanged

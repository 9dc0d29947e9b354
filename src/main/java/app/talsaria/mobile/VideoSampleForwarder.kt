/*
 * Passes each ByteBuffer and MediaCodec.BufferInfo pair to handleVideoSample on the controller
 * bound at construction.
 */
package app.talsaria.mobile

import android.media.MediaCodec
import java.nio.ByteBuffer

internal class VideoSampleForwarder(
    private val controller: ContinuousSegmentCamera,
) : (ByteBuffer, MediaCodec.BufferInfo) -> Unit by controller::handleVideoSample

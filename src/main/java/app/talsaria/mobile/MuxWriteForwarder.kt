/*
 * Passes each Long it is invoked with to the controller's recordMuxWrite.
 */
package app.talsaria.mobile

internal class MuxWriteForwarder(
    private val controller: ContinuousSegmentCamera,
) : (Long) -> Unit by controller::recordMuxWrite

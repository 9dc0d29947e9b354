/*
 * Ties a recording's identity to its file and start time; finish time and order JSON may stay
 * null.
 */
package app.talsaria.mobile.domain.model

import java.io.File

data class RecordingArtifact(
    val identity: RecordingIdentity,
    val file: File,
    val startedAtMillis: Long,
    val finishedAtMillis: Long? = null,
    val operationMode: String = "shipping",
    val orderInfoJson: String? = null,
)

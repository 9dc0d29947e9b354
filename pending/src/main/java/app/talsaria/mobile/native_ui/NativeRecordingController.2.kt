package app.talsaria.mobile.native_ui

/**
 * Drops rows with a blank id or a non-finite or non-positive zoom; the first row wins per id.
 */
internal fun scannableNativeLenses(rows: List<Map<String, Any?>>): List<NativeCameraLens> =
    rows.mapNotNull { row ->
        val id = (row["cameraId"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val zoom = (row["zoomRatio"] as? Number)?.toDouble()
            ?.takeIf { it.isFinite() && it > 0 }
            ?: return@mapNotNull null
        NativeCameraLens(id, zoom, row["isMain"] == true)
    }.distinctBy { it.id }

package app.talsaria.mobile.storage

/**
 * "days30" gives 30; -1 means keep forever; other text throws NumberFormatException.
 */
fun nativeRetentionDays(value: String): Int = when (value) {
    "keepForever" -> -1
    "immediately" -> 0
    else -> value.removePrefix("days").toInt()
}

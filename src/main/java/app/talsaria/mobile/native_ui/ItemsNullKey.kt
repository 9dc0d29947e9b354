package app.talsaria.mobile.native_ui

/**
 * Function that returns null for every item, whatever its value.
 */
internal object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

/*
 * A content-type function that returns null for every item.
 */
package app.talsaria.mobile.native_ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

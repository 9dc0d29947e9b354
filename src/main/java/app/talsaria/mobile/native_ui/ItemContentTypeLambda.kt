/*
 * Adapts an item-based content-type function to an index-based one over a fixed list.
 */
package app.talsaria.mobile.native_ui

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

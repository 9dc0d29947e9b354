/*
 * Adapts an item-based key function to an index-based one over a fixed list.
 */
package app.talsaria.mobile.native_ui

internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to the key of the item at that index.
 */
package com.rennemex.victor

private class WifiPanelItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}

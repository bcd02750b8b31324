/*
 * Builds a lazy-list key by passing each index and its item to key.
 */
package com.lanlavia.android.screens

internal class PlaylistsScreenToplistItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}

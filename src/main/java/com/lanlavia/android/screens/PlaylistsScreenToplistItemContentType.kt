/*
 * Gives every index the same null content type, after indexing items at that position.
 */
package com.lanlavia.android.screens

internal class PlaylistsScreenToplistItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

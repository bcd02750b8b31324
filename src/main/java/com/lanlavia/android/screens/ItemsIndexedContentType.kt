/*
 * Gives every song index a null content type.
 */
package com.lanlavia.android.screens

import com.lanlavia.android.data.model.Song

internal class ItemsIndexedContentType(
    private val items: List<Song>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws for an out-of-range index.
        items[index]
        return null
    }
}

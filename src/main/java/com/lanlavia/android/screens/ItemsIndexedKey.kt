/*
 * Turns an index into a key by looking up its song and passing both to the key function.
 */
package com.lanlavia.android.screens

import com.lanlavia.android.data.model.Song

internal class ItemsIndexedKey(
    private val key: Function2<Int, Song, Any>,
    private val items: List<Song>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}

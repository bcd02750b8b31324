/*
 * Derives each item's key by passing its index and lyric line to the supplied function.
 */
package com.lanlavia.android.screens

class LyricsScreenItemsKey(
  private val key: (Int, com.lanlavia.android.screens.LyricLine) -> Any
  ,
  private val items: List<com.lanlavia.android.screens.LyricLine>) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}

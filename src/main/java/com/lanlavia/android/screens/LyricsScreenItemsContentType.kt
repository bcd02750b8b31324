/*
 * Reports no content type for any lyric line; every index yields null.
 */
package com.lanlavia.android.screens

class LyricsScreenItemsContentType(
  private val items: List<com.lanlavia.android.screens.LyricLine>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}

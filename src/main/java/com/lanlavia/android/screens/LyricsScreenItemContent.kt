/*
 * Composes one lyric row for a lazy list of lines. It reads the line at the given index, works out
 * whether that line is current and how far it lies from the current line, and reads the
 * interaction and blur states. It then passes these, plus a remembered seek-on-click callback, to
 * LyricLineItem. The row is skipped only when neither the item scope nor the index has changed and
 * the composer allows skipping.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lanlavia.android.viewmodel.PlayerViewModel

import kotlin.math.abs

class LyricsScreenItemContent(private val items: List<com.lanlavia.android.screens.LyricLine>,
  private val currentLineIndex: Int, private val playerViewModel: PlayerViewModel,
  private
  val userInteracting: State<Boolean>, private val blurEffectEnabled: State<Boolean>) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
    var dirty = changed
    // When the caller gave no change bits for the scope, the composer is asked, and the result is
    // recorded as changed (4) or unchanged (2).
    if ((changed and 0x6) == 0)
      dirty =
          dirty or if (composer.changed(itemScope)) 0x4
      else 0x2
    if ((changed and 0x30) == 0)
      dirty =
          dirty or if (composer.changed(index)) 0x20
      else 0x10

    // The row is skipped only when both scope and index are known to be unchanged and the composer
    // is skipping; otherwise it is recomposed.
    if ((dirty and 0x93) != 0x92 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1091073711, dirty, -1,
            "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
      }
      val lyricLine = items[index]
      composer.startReplaceGroup(1156680684)
      sourceInformation(composer,
          "C*265@10457L110,258@9996L601:LyricsScreen.kt#o9kbzp")

      val text = lyricLine.text
      val translation = lyricLine.translation
      val isCurrentLine = index == currentLineIndex
      val distanceFromCurrent =
          abs(index - currentLineIndex)
      val isUserInteracting = userInteracting.value
      val enableBlurEffect =
          blurEffectEnabled.value

      // 记住点击回调，仅在 ViewModel 或歌词行变化时重新创建
      composer.startReplaceGroup(-1071052116)
      sourceInformation(composer, "CC(remember):LyricsScreen.kt#9igjgp")
      // A new ViewModel or a different line rebuilds the callback, so a click seeks to that line's
      // time.
      val invalid = composer.changedInstance(playerViewModel) or composer.changed(lyricLine)
      var remembered = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = fun() {
          playerViewModel.seekTo(lyricLine.time)
        }
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onLyricClick = remembered as () -> Unit
      composer.endReplaceGroup()

      // LyricLineItem runs through a composable lambda invoked with this composer
      val lineItem: @Composable () -> Unit = {
      LyricLineItem(
          text,
          translation,
          isCurrentLine,
          distanceFromCurrent,
          isUserInteracting,
          enableBlurEffect,
          onLyricClick
      )
      }
      @Suppress("UNCHECKED_CAST")
      (lineItem as (Composer, Int) -> Unit)(composer, 0)

      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}

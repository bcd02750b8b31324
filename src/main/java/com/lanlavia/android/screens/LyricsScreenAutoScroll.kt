/*
 * Animates a lazy list to put the given lyric line at the top, flagging the scroll as automatic
 * while it runs.
 */
package com.lanlavia.android.screens

private suspend fun autoScrollToLine(
    listState: androidx.compose.foundation.lazy.LazyListState,
    currentLineIndex: Int,
    isAutoScrolling: androidx.compose.runtime.MutableState<Boolean>,
    lastScrolledIndex: androidx.compose.runtime.MutableState<Int>
) {
    try {
        isAutoScrolling.value = true
        listState.animateScrollToItem(currentLineIndex, scrollOffset = 0)
        // Skipped if the animation throws, which keeps the previous index.
        lastScrolledIndex.value = currentLineIndex
    } catch (e: Exception) {
        // 忽略滚动异常; a cancellation still reaches the caller.
        if (e is kotlinx.coroutines.CancellationException) throw e
    } finally {
        isAutoScrolling.value = false
    }
}

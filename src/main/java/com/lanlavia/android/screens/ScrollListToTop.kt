/*
 * Suspends while animating the given list back to its first item.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}

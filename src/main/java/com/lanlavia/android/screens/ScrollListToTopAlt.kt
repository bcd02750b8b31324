/*
 * Same animated scroll to the first item, so it must run in a coroutine.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToTopAlt(listState: LazyListState) {
    listState.animateScrollToItem(0)
}

/*
 * Draws a divider and a centred pager row with back and forward buttons around a "page / total"
 * label. A click writes the neighbouring page number into the shared currentPage state, then
 * launches an animated scroll of listState back to item 0 on coroutineScope. The label and both
 * button limits are read from safeCurrentPage, which is fixed when the item is built, not from
 * currentPage. So they change only when the item is built again.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PageControlsItem(
    private val safeCurrentPage: Int,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val totalPages: Int,
    private val currentPage: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Captured once, so the label, the enabled flags and the click targets all use the same
        // page.
        val page = safeCurrentPage
        Column(modifier = Modifier.fillMaxWidth()) {
            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = {
                        if (page > 1) {
                            currentPage.value = page - 1
                            // The scroll suspends, so it runs in a coroutine. It starts after the
                            // page write, so the new page opens at its top.
                            coroutineScope.launch {
                                listState.animateScrollToItem(0)
                            }
                        }
                    },
                    enabled = page > 1,
                    content = {
                        Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                    }
                )
                Spacer(modifier = Modifier.width(16.dp))
                // With page 3 and totalPages 7 this shows 3 / 7.
                Text(
                    text = "$page / $totalPages",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(16.dp))
                IconButton(
                    onClick = {
                        if (page < totalPages) {
                            currentPage.value = page + 1
                            coroutineScope.launch {
                                listState.animateScrollToItem(0)
                            }
                        }
                    },
                    enabled = page < totalPages,
                    content = {
                        Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                )
            }
        }
    }
}

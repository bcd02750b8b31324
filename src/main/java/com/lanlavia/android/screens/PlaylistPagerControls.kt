/*
 * Draws a divider and, below it, a centered row with a back arrow, a "page / total" label and a
 * forward arrow for paging through the song list. Both arrows take their bounds and the next
 * number from safeCurrentPage, not from currentPage.value. A click writes the new page into the
 * shared currentPage state, then launches a coroutine that jumps the list back to its first item.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Previous/next page controls shown as the last item of the song list
@Composable
internal fun LazyItemScope.PlaylistPagerControls(
    safeCurrentPage: Int,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    totalPages: Int,
    currentPage: MutableState<Int>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Remembered per page, scope and list state, so a fresh lambda holding the current
            // page number is built whenever the page changes; on page 3 it sets page 2.
            val onPrevious = remember(safeCurrentPage, coroutineScope, listState) {
                {
                    // This repeats the button's enabled check, so page 1 can never step down to
                    // page 0.
                    if (safeCurrentPage > 1) {
                        currentPage.value = safeCurrentPage - 1
                        // scrollToItem suspends, so it runs in the passed scope; going back to
                        // item 0 makes the new page open at its top.
                        coroutineScope.launch {
                            listState.scrollToItem(0)
                        }
                    }
                    // Ending with Unit gives the lambda the () -> Unit type that onClick expects.
                    Unit
                }
            }
            IconButton(onClick = onPrevious, enabled = safeCurrentPage > 1) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            Spacer(modifier = Modifier.width(16.dp))
            // Shows, for example, "2 / 5" on the second of five pages.
            Text(
                text = "$safeCurrentPage / $totalPages",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(16.dp))
            // totalPages is a key as well, because the upper bound check below reads it.
            val onNext = remember(safeCurrentPage, totalPages, coroutineScope, listState) {
                {
                    // On page 5 of 5 a click does nothing, so the page never runs past totalPages.
                    if (safeCurrentPage < totalPages) {
                        currentPage.value = safeCurrentPage + 1
                        coroutineScope.launch {
                            listState.scrollToItem(0)
                        }
                    }
                    Unit
                }
            }
            // Disabled on the last page, and also when totalPages is not above the shown page.
            IconButton(onClick = onNext, enabled = safeCurrentPage < totalPages) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
    }
}

/*
 * Renders one toplist as a clickable row showing its cover, name and update frequency. Tapping the
 * row selects the toplist, opens the dialog in a loading state and fetches the toplist's songs in
 * a coroutine on the given scope. The caller owns the shared MutableState values for dialog,
 * loading, songs and selection, and observes them to show the result. On code 200 with a non-null
 * list, the songs are replaced. On an exception a toast appears and the dialog closes. Loading is
 * cleared whatever the outcome.
 */
package com.lanlavia.android.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanlavia.android.components.AlbumCoverImage
import com.lanlavia.android.data.api.RetrofitClient
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.model.ToplistItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlaylistsScreenToplistCardContent(
    private val scope: CoroutineScope,
    private val source: String,
    private val toplist: ToplistItem,
    private val context: Context,
    private val showDialog: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val songs: MutableState<List<Song>>,
    private val selectedToplist: MutableState<ToplistItem?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
                    Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // These three writes happen synchronously in the click
                                    // handler, before the coroutine starts, so the dialog opens at
                                    // once with isLoading true while the request is still running.
                                    selectedToplist.value = toplist
                                    showDialog.value = true
                                    isLoading.value = true
                                    scope.launch {

                                        try {

                                            // The request runs inside the launched coroutine and
                                            // is keyed by the constructor's source string and this
                                            // toplist's id.
                                            val response = RetrofitClient.musicApiService.getToplist(source, toplist.id)
                                            // Only a 200 code with a non-null list updates songs.
                                            // Any other code or a null list leaves songs at its
                                            // previous value and keeps the dialog open.
                                            if (response.code == 200) {
                                                val list = response.data?.list
                                                if (list != null) {
                                                    // Ensure source is set correctly on songs
                                                    songs.value = list.map { it.copy(platform = source) }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // Any exception thrown by the request shows a short
                                            // toast with its message and closes the dialog,
                                            // leaving songs unchanged.
                                            Toast.makeText(context, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                                            showDialog.value = false
                                        } finally {
                                            // Runs after success, a non-200 code or an exception
                                            // alike, so the dialog never stays in the loading
                                            // state once the call has returned or thrown.
                                            isLoading.value = false
                                        }
                                    }
                                }
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The cover is a fixed 60dp square, cropped to fill and clipped to 8dp
                            // rounded corners.
                            AlbumCoverImage(
                                imageUrl = toplist.pic,
                                contentDescription = toplist.name,
                                modifier = Modifier
                                    .size(60.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                            // weight(1f), taken from the surrounding Row's scope, gives this
                            // column the width left between the cover and the chevron. A long name
                            // is then ellipsized to one line instead of pushing the icon off the
                            // row.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    toplist.name,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(Modifier.height(4.dp))
                                // The update frequency is shown in a muted colour as secondary
                                // text under the name.
                                Text(
                                    toplist.updateFrequency,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // A null contentDescription keeps this chevron out of accessibility
                            // announcements, because the row itself carries the click.
                            Icon(
                                Icons.Default.ChevronRight,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
    }
}

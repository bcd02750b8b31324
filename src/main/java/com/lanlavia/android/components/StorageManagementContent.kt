/*
 * Renders a cache panel with size statistics, a maximum-size slider and a clear-all button, all
 * driven by MutableState holders passed in by the caller. Reading .value during invoke subscribes
 * this composition, so changes made elsewhere to isLoading or to the size holders redraw the
 * panel. The slider writes currentCacheSize on every move but persists it only when a gesture
 * ends, through a coroutine in the given scope. The clear button only raises showClearDialog; the
 * dialog and the clearing itself live with whoever observes that state.
 */
package com.lanlavia.android.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavia.android.data.cache.CacheManager
import com.lanlavia.android.data.preferences.CachePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the storage panel from state hoisted by the caller; this class only reads those
 * MutableStates, except currentCacheSize and showClearDialog, which it writes.
 */
internal class StorageManagementContent(
    private val cacheManager: CacheManager,
    private val isLoading: MutableState<Boolean>,
    private val totalCacheSize: MutableState<Long>,
    private val httpCacheSize: MutableState<Long>,
    private val imageCacheSize: MutableState<Long>,
    private val scope: CoroutineScope,
    private val cachePreferences: CachePreferences,
    private val currentCacheSize: MutableState<Long>,
    private val showClearDialog: MutableState<Boolean>
) {
    /**
     * Being an operator invoke lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        
        // Scrollable so the stats, slider and button stay reachable when the content is taller
        // than the space it is given.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Cache Statistics Section
            Text(
                text = "缓存统计",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            
            // While isLoading is true, a spinner replaces all three size cards. The figures appear
            // once the caller sets the flag back to false.
            if (isLoading.value) {
                // The fixed 100 dp height keeps the sections below roughly in place while the
                // sizes load.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // Each card formats a byte count with cacheManager.formatSize. The values are
                // whatever the caller last stored in the holders; nothing is measured on disk
                // here.
                CacheStatsCard(
                    icon = Icons.Default.Storage,
                    title = "总缓存",
                    value = cacheManager.formatSize(totalCacheSize.value)
                )
                
                CacheStatsCard(
                    icon = Icons.Default.MusicNote,
                    title = "音频缓存",
                    value = cacheManager.formatSize(httpCacheSize.value)
                )
                
                // The same formatter is used for the slider label and the range-end labels, so
                // every figure in the panel shares one unit style.
                CacheStatsCard(
                    icon = Icons.Default.Image,
                    title = "图片缓存",
                    value = cacheManager.formatSize(imageCacheSize.value)
                )
            }
            
            HorizontalDivider()
            
            // Cache Settings Section
            Text(
                text = "缓存设置",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The label reads currentCacheSize, so it updates live while the slider is
                // dragged, before anything is saved.
                Text(
                    text = "最大缓存大小: ${cacheManager.formatSize(currentCacheSize.value)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                
                // In the slider below, steps = 18 gives 20 stops: the two ends plus 18 between
                // them. These split the range MIN to MAX into 19 equal intervals, and the thumb
                // snaps to the nearest stop before toLong stores the value.
                Spacer(modifier = Modifier.height(8.dp))
                
                // The slider works in bytes as Float; 2048 MiB is 2^31, which a Float holds
                // exactly, and toLong drops any fraction.
                Slider(
                    value = currentCacheSize.value.toFloat(),
                    onValueChange = {
                        currentCacheSize.value = it.toLong()
                    },
                    valueRange = CacheManager.MIN_CACHE_SIZE.toFloat()..CacheManager.MAX_CACHE_SIZE.toFloat(),
                    steps = 18,
                    onValueChangeFinished = {
                        scope.launch {
                            // This runs once when the drag or tap ends, not on each onValueChange,
                            // so the setting is written once per gesture. Launching in scope lets
                            // the suspend call run without blocking the UI callback.
                            saveMaxCacheSize(cachePreferences, currentCacheSize)
                        }
                    }
                )
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // These labels show the slider's range ends.
                    Text(
                        text = cacheManager.formatSize(CacheManager.MIN_CACHE_SIZE),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = cacheManager.formatSize(CacheManager.MAX_CACHE_SIZE),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            
            HorizontalDivider()
            
            // Clear Cache Button
            Button(
                onClick = { showClearDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            ) {
                // The button itself only sets showClearDialog to true. Confirming and clearing
                // happen wherever that state is observed.
                Text("清除所有缓存")
            }
        }
    }
}

/*
 * Shows a storage-management dialog with the stored maximum cache size and the current cache
 * sizes, and adds a nested confirmation step for clearing caches. The top-level composable owns
 * all state as remembered MutableState holders. It passes the same holders to the content, to
 * ClearCacheButton and to loadCacheSizes, so a write from any of them shows up everywhere. On
 * first composition a one-time effect loads the preference and then the sizes. The confirmation
 * dialog is drawn only while showClearDialog is true.
 */
package com.lanlavia.android.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavia.android.data.cache.CacheManager
import com.lanlavia.android.data.preferences.CachePreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 存储管理对话框：缓存统计、最大缓存设置、清除缓存（带二次确认）
 */
@Composable
fun StorageManagementDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // 缓存大小在 IO 线程读取，界面状态固定回到主线程修改
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Created once per dialog instance, so the manager and preferences are not rebuilt on each
    // recomposition.
    val cacheManager = remember { CacheManager(context) }
    val cachePreferences = remember { CachePreferences(context) }
    val isLoading = remember { mutableStateOf(true) }
    val totalCacheSize = remember { mutableStateOf(0L) }
    val httpCacheSize = remember { mutableStateOf(0L) }
    val imageCacheSize = remember { mutableStateOf(0L) }
    // Holds the default until the launched effect reads the stored preference.
    val currentCacheSize = remember { mutableStateOf(CacheManager.DEFAULT_CACHE_SIZE) }
    val showClearDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the dialog enters composition and is cancelled if the
    // dialog leaves before it finishes.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Main) {
            // first() takes only the current stored value and stops collecting, so later
            // preference changes do not update this state while the dialog is open.
            currentCacheSize.value = cachePreferences.maxCacheSize.first()
            loadCacheSizes(cacheManager, isLoading, totalCacheSize, httpCacheSize, imageCacheSize)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("存储管理") },
        text = {
            StorageManagementContent(
                cacheManager, isLoading, totalCacheSize, httpCacheSize, imageCacheSize,
                scope, cachePreferences, currentCacheSize, showClearDialog
            )()
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    )

    // Dismissing or cancelling only clears the flag, which hides the confirmation and leaves the
    // storage dialog open.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            title = { Text("清除缓存") },
            text = { Text("确定要清除所有缓存吗？") },
            confirmButton = {
                ClearCacheButton(
                    scope, cacheManager, isLoading, totalCacheSize, httpCacheSize, imageCacheSize,
                    showClearDialog
                )
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog.value = false }) { Text("取消") }
            }
        )
    }
}

/**
 * 缓存统计卡片：图标、名称和大小
 */
@Composable
fun CacheStatsCard(icon: ImageVector, title: String, value: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the title the leftover width, which pushes the bold value to the end
            // of the row.
            Text(title, modifier = Modifier.weight(1f))
            Text(value, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * 加载缓存大小
 */
private suspend fun loadCacheSizes(
    cacheManager: CacheManager,
    isLoading: MutableState<Boolean>,
    totalCacheSize: MutableState<Long>,
    httpCacheSize: MutableState<Long>,
    imageCacheSize: MutableState<Long>
) {
    // The three sizes are read one after another, so isLoading covers all three reads and turns
    // false only after the image size is set.
    isLoading.value = true
    totalCacheSize.value = cacheManager.getTotalCacheSize()
    httpCacheSize.value = cacheManager.getHttpCacheSize()
    imageCacheSize.value = cacheManager.getImageCacheSize()
    isLoading.value = false
}

/**
 * 保存最大缓存大小
 */
internal suspend fun saveMaxCacheSize(
    cachePreferences: CachePreferences,
    maxCacheSize: MutableState<Long>
) {
    // Persists whatever the state holds at call time and leaves the state itself unchanged.
    cachePreferences.setMaxCacheSize(maxCacheSize.value)
}

/*
 * Draws the confirm button of the clear-cache dialog. Tapping it launches a coroutine in the given
 * scope that clears every cache through the cache manager. It then sets the three shared size
 * states to zero and hides the confirmation dialog.
 */
package com.lanlavia.android.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlavia.android.data.cache.CacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 清除缓存按钮
 */
@Composable
fun ClearCacheButton(
    scope: CoroutineScope,
    cacheManager: CacheManager,
    isLoading: MutableState<Boolean>,
    totalCacheSize: MutableState<Long>,
    httpCacheSize: MutableState<Long>,
    imageCacheSize: MutableState<Long>,
    showClearDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(scope, cacheManager) {
            {
                scope.launch {
                    // Loading stays true while clearAllCache suspends. The sizes are set to zero
                    // after it returns; they are not measured again.
                    isLoading.value = true
                    cacheManager.clearAllCache()
                    totalCacheSize.value = 0L
                    httpCacheSize.value = 0L
                    imageCacheSize.value = 0L
                    isLoading.value = false
                    showClearDialog.value = false
                }
            }
        }
    ) {
        Text("清除")
    }
}

package com.lanlavia.android.components

import androidx.compose.runtime.MutableState
import com.lanlavia.android.data.cache.CacheManager
import com.lanlavia.android.data.preferences.CachePreferences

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
    // Set before the reads so the UI shows loading until all three sizes are filled in.
    isLoading.value = true
    totalCacheSize.value = cacheManager.getTotalCacheSize()
    httpCacheSize.value = cacheManager.getHttpCacheSize()
    imageCacheSize.value = cacheManager.getImageCacheSize()
    isLoading.value = false
}

/**
 * 保存最大缓存大小
 */
private suspend fun saveMaxCacheSize(
    cachePreferences: CachePreferences,
    maxCacheSize: MutableState<Long>
) {
    // Persists the current state value; the state itself is not changed here.
    cachePreferences.setMaxCacheSize(maxCacheSize.value)
}

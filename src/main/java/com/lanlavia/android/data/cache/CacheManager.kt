/*
 * Measures and deletes three cache folders under the context cache directory: one for the OkHttp
 * cache, one for images and one named for ExoPlayer. Sizes come from walking each folder tree on
 * the IO dispatcher and summing file lengths; any exception is logged and reported as zero.
 * Clearing deletes whole trees and folds each delete result into one Boolean, while extra
 * image-like folders are deleted without changing that result. Only getImageCacheDir creates its
 * folder; the others exist only once something writes into them.
 */
package com.lanlavia.android.data.cache

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache

/**
 * 缓存管理器
 * 统一管理应用的所有缓存,提供清理缓存功能
 */
class CacheManager(private val context: Context) {

    /**
     * Folder names are relative to context.cacheDir. The L suffixes keep the size arithmetic in
     * Long, e.g. MAX_CACHE_SIZE = 2 × 1024³ = 2147483648, which is past the Int range.
     */
    companion object {
        private const val TAG = "CacheManager"
        private const val HTTP_CACHE_DIR = "http_cache"
        private const val IMAGE_CACHE_DIR = "image_cache"
        private const val EXOPLAYER_CACHE_DIR = "exoplayer_cache"

        /**
         * 默认 HTTP 缓存大小: 500MB
         */
        const val DEFAULT_CACHE_SIZE = 500L * 1024L * 1024L // 500 MB

        /**
         * 最小缓存大小: 100MB
         */
        const val MIN_CACHE_SIZE = 100L * 1024L * 1024L

        /**
         * 最大缓存大小: 2GB
         */
        const val MAX_CACHE_SIZE = 2L * 1024L * 1024L * 1024L
    }

    /**
     * These are only paths; nothing here creates the folders, so each reader checks exists() or
     * copes with a missing folder.
     */
    private val httpCacheDir = File(context.cacheDir, HTTP_CACHE_DIR)
    private val imageCacheDir = File(context.cacheDir, IMAGE_CACHE_DIR)
    private val exoPlayerCacheDir = File(context.cacheDir, EXOPLAYER_CACHE_DIR)

    /**
     * 获取 OkHttp Cache 实例
     */
    fun getHttpCache(maxSize: Long = DEFAULT_CACHE_SIZE): Cache {
        // Each call builds a new Cache over the same directory, and maxSize goes to OkHttp as
        // given.
        return Cache(httpCacheDir, maxSize)
    }

    /**
     * 获取图片缓存目录，不存在时创建
     */
    fun getImageCacheDir(): File {
        if (!imageCacheDir.exists()) {
            // The mkdirs result is not checked, so callers get the path whether or not the folder
            // could be made.
            imageCacheDir.mkdirs()
        }
        return imageCacheDir
    }

    /**
     * 获取所有缓存的总大小
     */
    suspend fun getTotalCacheSize(): Long = withContext(Dispatchers.IO) {
        // Example: 3 MB of HTTP files, 1 MB of images and a missing player folder give 4 MB. An
        // exception from any folder makes the whole result 0, not a partial sum.
        return@withContext try {
            val httpSize = getDirectorySize(httpCacheDir)
            val imageSize = getDirectorySize(imageCacheDir)
            val exoSize = getDirectorySize(exoPlayerCacheDir)
            httpSize + imageSize + exoSize
        } catch (e: Exception) {
            Log.e(TAG, "获取缓存大小失败", e)
            0L
        }
    }

    /**
     * 获取HTTP缓存大小（OkHttp + ExoPlayer）
     */
    suspend fun getHttpCacheSize(): Long = withContext(Dispatchers.IO) {
        // This and getImageCacheSize together cover the same three folders as getTotalCacheSize.
        return@withContext try {
            val httpSize = getDirectorySize(httpCacheDir)
            val exoSize = getDirectorySize(exoPlayerCacheDir)
            // 合并统计
            httpSize + exoSize
        } catch (e: Exception) {
            Log.e(TAG, "获取 HTTP 缓存大小失败", e)
            0L
        }
    }

    /**
     * 获取图片缓存大小
     */
    suspend fun getImageCacheSize(): Long = withContext(Dispatchers.IO) {
        return@withContext try {
            getDirectorySize(imageCacheDir)
        } catch (e: Exception) {
            Log.e(TAG, "获取图片缓存大小失败", e)
            0L
        }
    }

    /**
     * 清理所有缓存
     * @return 是否清理成功
     */
    suspend fun clearAllCache(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            var success = true

            // 清理 OkHttp 缓存
            if (httpCacheDir.exists()) {
                // success is still true here, so the short-circuit never skips this delete.
                success = success && httpCacheDir.deleteRecursively()
            }

            // 清理 ExoPlayer 缓存
            if (exoPlayerCacheDir.exists()) {
                // The delete comes before && so it still runs after an earlier failure; a failure
                // here also turns success false.
                success = exoPlayerCacheDir.deleteRecursively() && success
            }

            // 清理图片缓存
            if (imageCacheDir.exists()) {
                success = imageCacheDir.deleteRecursively() && success
            }

            // 清理 Coil 可能使用的其他缓存目录
            val coilCacheDirs = context.cacheDir.listFiles()?.filter { file ->
                file.name.startsWith("image_cache") || file.name.contains("coil")
            }
            // These delete results are ignored, so they never change the returned value. The
            // prefix match also catches image_cache itself, which has already been deleted by this
            // point.
            coilCacheDirs?.forEach { dir ->
                dir.deleteRecursively()
            }

            Log.d(TAG, "缓存清理完成: $success")
            success
        } catch (e: Exception) {
            Log.e(TAG, "清理缓存失败", e)
            false
        }
    }

    /**
     * 清理 HTTP 缓存
     */
    suspend fun clearHttpCache(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            var success = true

            if (httpCacheDir.exists()) {
                success = success && httpCacheDir.deleteRecursively()
            }

            if (exoPlayerCacheDir.exists()) {
                success = exoPlayerCacheDir.deleteRecursively() && success
            }

            Log.d(TAG, "HTTP 缓存清理完成: $success")
            success
        } catch (e: Exception) {
            Log.e(TAG, "清理 HTTP 缓存失败", e)
            false
        }
    }

    /**
     * 清理图片缓存
     */
    suspend fun clearImageCache(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            var success = true

            // 清理图片缓存目录
            if (imageCacheDir.exists()) {
                // Plain assignment works because success is still true at this point.
                success = imageCacheDir.deleteRecursively()
            }

            // 清理 Coil 可能使用的其他缓存目录
            val coilCacheDirs = context.cacheDir.listFiles()?.filter { file ->
                file.name.startsWith("image_cache") || file.name.contains("coil")
            }
            coilCacheDirs?.forEach { dir ->
                dir.deleteRecursively()
            }

            Log.d(TAG, "图片缓存清理完成: $success")
            success
        } catch (e: Exception) {
            Log.e(TAG, "清理图片缓存失败", e)
            false
        }
    }

    /**
     * 递归计算目录大小
     */
    private fun getDirectorySize(dir: File): Long {
        // A missing path or a plain file counts as 0 rather than throwing.
        if (!dir.exists() || !dir.isDirectory) {
            return 0L
        }

        var size = 0L
        // walkTopDown visits the folder itself and every nested entry, but only regular files add
        // their length.
        dir.walkTopDown().forEach { file ->
            if (file.isFile) {
                size += file.length()
            }
        }
        return size
    }

    /**
     * 格式化缓存大小为可读字符串
     */
    fun formatSize(bytes: Long): String {
        // Example: 1536 gives "1.50 KB" and 1048576 gives "1.00 MB". Negative input falls into the
        // byte case. String.format uses the default locale, so the decimal mark may be a comma.
        return when {
            bytes < 1024L -> "$bytes B"
            bytes < 1024L * 1024L -> String.format("%.2f KB", bytes / 1024.0)
            bytes < 1024L * 1024L * 1024L -> String.format("%.2f MB", bytes / (1024.0 * 1024.0))
            else -> String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }
}

/*
 * Shows a cover image by passing the nullable URL straight to Coil's AsyncImage, with Crop as the
 * default scale so the image fills its bounds.
 */
package com.lanlavia.android.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * 专辑封面：用 Coil 异步加载网络图片（磁盘缓存在 cacheDir/image_cache，CacheManager 负责清理）
 */
@Composable
fun AlbumCoverImage(
    imageUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    AsyncImage(
        model = imageUrl,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale
    )
}

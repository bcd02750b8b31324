package com.lanlavia.android.data.model

/**
 * 下载状态
 */
enum class DownloadStatus {
    /**
     * Reordering entries changes their ordinal values.
     */
    PENDING,      // 等待中
    DOWNLOADING,  // 下载中
    PAUSED,       // 已暂停
    COMPLETED,    // 已完成
    FAILED        // 失败
}

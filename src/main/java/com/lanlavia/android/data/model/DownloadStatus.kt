package com.lanlavia.android.data.model

/**
 * 下载状态：名称即下载表和 DownloadState 中的 status，label 为界面显示的文字
 */
enum class DownloadStatus(val label: String) {
    /**
     * Reordering entries changes their ordinal values.
     */
    PENDING("等待中"),
    DOWNLOADING("下载中"),
    PAUSED("已暂停"),
    COMPLETED("已完成"),
    FAILED("失败")
}

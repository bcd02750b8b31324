package com.lanlavia.android.data.preferences

/**
 * 歌曲添加到歌单的位置
 */
enum class SongAddPosition {
    TOP,    // 添加到顶部（默认）
    BOTTOM  // 添加到底部
}

package com.lanlavia.android.screens

// 歌词行数据类，包含时间、文本和可选的翻译
data class LyricLine(
    val time: Long,
    val text: String,
    val translation: String? = null
)

/*
 * Renders the V1.0.2 changelog row by passing a fixed version label and eight change strings to
 * ExpandableVersionItem.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.VersionItemV102() {
    // The LazyItemScope receiver means this can only be called from lazy list item content. The
    // six "[+]" lines are passed before the two "[*]" lines.
    ExpandableVersionItem(
        version = "V1.0.2",
        changeItems = listOf(
            "[+] 歌单更新：从网易云音乐同步歌单（支持合并/覆盖模式）",
            "[+] 歌单分页：大歌单自动分页显示（每页100首）",
            "[+] 歌单内搜索：支持按歌曲名、歌手、专辑搜索",
            "[+] 播放页面优化：定时关闭移至右上角，新增下载按钮",
            "[+] 搜索智能记忆：自动记住上次使用的音源和模式",
            "[+] 歌词模糊效果开关：可在设置中开启/关闭歌词行模糊",
            "[*] 数据库升级至v4，支持歌单更新功能",
            "[*] 大列表渲染性能优化，应用更流畅"
        )
    )
}

/*
 * Renders the V1.0.7 release notes through ExpandableVersionItem with four fixed change lines.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.Composable

object VersionItemV107 {
    @Composable
    operator fun invoke() {
        ExpandableVersionItem(
            version = "V1.0.7",
            changeItems = listOf(
                "[+] 歌单批量下载功能：一键下载歌单全部歌曲，支持并发控制和进度显示",
                "[+] 歌单\"下一首播放\"功能：歌单详情页面支持将歌曲添加到播放队列下一首",
                "[*] 歌词显示优化：改为多行显示，长歌词自动换行，体验更舒适",
                "[*] 歌曲ID架构优化：移除平台前缀，使用纯ID + platform字段，避免ID重复和解析错误"
            )
        )
    }
}

/*
 * Renders the V1.0.4 changelog row by passing a fixed version label and ten change strings to
 * ExpandableVersionItem. As a LazyItemScope extension, it can only be called within a lazy list
 * item.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.VersionItemV104() {
    // The strings are passed in the order written: two "[+]" entries, then eight "[*]" entries.
    ExpandableVersionItem(
        version = "V1.0.4",
        changeItems = listOf(
            "[+] 更新日志功能：点击关于页面版本号查看完整更新历史",
            "[+] 下载元数据写入：自动写入歌曲名、艺术家、专辑、歌词、封面到音频文件（FLAC封面除外）",
            "[*] 添加到歌单功能：修复搜索结果中添加到歌单无响应问题",
            "[*] 播放器后台恢复：修复暂停后台长时间后无法播放的问题",
            "[*] 状态检测优化：播放/暂停/上下首自动检测并恢复播放器状态",
            "[*] 播放列表恢复：自动检测并恢复丢失的播放列表",
            "[*] 播放模式切换优化：切换播放模式时不再暂停，过渡更平滑",
            "[*] 搜索框圆角统一：与其他页面保持一致（12dp）",
            "[*] 搜索历史紧凑化：优化间距和徽标高度，视觉更舒适",
            "[*] 导航栏旋转封面优化：修复大小对齐和旋转位置保留问题"
        )
    )
}

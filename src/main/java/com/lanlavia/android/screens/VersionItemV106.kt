/*
 * Renders the V1.0.6 release notes by passing a version label and a fixed list of change lines to
 * ExpandableVersionItem.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.Composable

/**
 * Like the other version objects, this one is called as VersionItemV106() through its invoke
 * operator.
 */
object VersionItemV106 {
    @Composable
    operator fun invoke() {
        ExpandableVersionItem(
            version = "V1.0.6",
            changeItems = listOf(
                "[+] 淡入淡出功能：播放/暂停/切歌时支持音量平滑过渡，更专业的听感体验",
                "[+] 公告功能：启动时自动检查并显示系统公告，已查看的公告不再重复显示",
                "[*] 设置页面重构：按功能分组（播放设置/显示设置/歌单设置/数据管理），更清晰易用",
                "[*] 完整元数据写入：修复 FLAC 格式封面和歌词写入问题",
                "[*] MP3 元数据优化：使用专用方法写入 ID3 标签，兼容性更好",
                "[*] FLAC 元数据优化：使用 FlacTag.createArtworkField 方法，支持封面和歌词完整写入",
                "[*] 下载歌词获取优化：下载时总是从API获取完整歌词，不再依赖不完整的缓存数据",
                "[*] 退出登录优化：修复 token 过期导致无法退出登录的问题，无论接口成功失败都能正常退出",
                "[*] 导航栏封面显示优化：移除旋转动画，改为静态圆形封面显示，减少性能消耗",
                "[*] 歌单播放限制放宽：从300首提升至500首，支持更大歌单流畅播放"
            )
        )
    }
}

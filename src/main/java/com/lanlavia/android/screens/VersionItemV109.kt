/*
 * Renders the V1.0.9 release notes by handing its version label and six fixed change lines to
 * ExpandableVersionItem.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.Composable

/**
 * The invoke operator lets VersionItemV109() be called like a composable function.
 */
object VersionItemV109 {
    @Composable
    operator fun invoke() {
        ExpandableVersionItem(
            version = "V1.0.9",
            changeItems = listOf(
                "[+] 断点续播：重新打开应用后，自动恢复上次的播放列表和播放进度",
                "[+] 网易云歌单导入增强：可选择新建歌单、合并到已有歌单或覆盖歌单，支持导入到系统歌单",
                "[+] 动态喜欢按钮：播放页面新增喜欢按钮，自动识别当前歌曲是否已收藏，点击即可收藏/取消",
                "[*] 播放列表智能去重：重复添加相同歌曲时，自动移动到下一首位置，避免列表混乱",
                "[*] 播放页面布局优化：下载按钮移至右上角，主控制区显示喜欢按钮，操作更便捷",
                "[*] 修复播放列表页面闪退问题，提升稳定性"
            )
        )
    }
}

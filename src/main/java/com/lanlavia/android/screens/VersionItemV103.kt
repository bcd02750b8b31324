/*
 * Adds the V1.0.3 entry to a lazy list as an ExpandableVersionItem whose change lines are fixed
 * literals. Each line starts with a [+], [*] or [-] marker.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Versions are listed newest first; this one is V1.0.3.
 */
@Composable
fun LazyItemScope.VersionItemV103() {
    ExpandableVersionItem(
        version = "V1.0.3",
        changeItems = listOf(
            "[+] 播放列表分页：每页50首，支持搜索筛选",
            "[+] 导航栏唱片效果：播放时底部导航播放图标变为旋转唱片",
            "[+] 歌单智能播放：支持自定义范围选择（最多300首），避免卡顿",
            "[+] 搜索历史功能：自动保存搜索记录，可一键重新搜索或删除",
            "[+] 搜索页面优化：音源选择改为弹窗，界面更简洁",
            "[*] UI统一优化：所有页面间距统一为16dp，视觉更协调",
            "[-] 播放列表移除封面/图标：极简模式，大幅提升流畅度"
        )
    )
}

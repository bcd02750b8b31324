/*
 * Renders the V1.0.5 changelog row by handing a fixed version label and six change strings to
 * ExpandableVersionItem inside a lazy list item.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.VersionItemV105() {
    // The four "[+]" entries come first, then the two "[*]" entries.
    ExpandableVersionItem(
        version = "V1.0.5",
        changeItems = listOf(
            "[+] 前台服务优化：自定义通知样式，确保后台播放更稳定",
            "[+] 通知控制按钮：上一曲、播放/暂停、下一曲直接在通知栏操作",
            "[+] 声波图标：全新设计的通知栏角标，现代感十足",
            "[+] 通知封面加载：通知栏实时显示专辑封面",
            "[*] 后台播放稳定性：显式启动前台服务，防止被系统杀死",
            "[*] 通知实时更新：播放状态变化时自动更新通知内容"
        )
    )
}

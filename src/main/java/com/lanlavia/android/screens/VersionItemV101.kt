/*
 * Adds the V1.0.1 entry to a lazy list as an ExpandableVersionItem with four fixed change lines.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver limits calls to inside a lazy list item.
 */
@Composable
fun LazyItemScope.VersionItemV101() {
    // Entries here put all [+] lines before the [*] lines.
    ExpandableVersionItem(
        version = "V1.0.1",
        changeItems = listOf(
            "[+] 新增音质选择功能",
            "[+] 新增下载功能",
            "[*] 修复关于应用页面Appbar过高问题",
            "[*] 优化更新日志显示(下个版本见效)"
        )
    )
}

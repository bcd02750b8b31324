/*
 * Renders the V1.0.8 release notes, two fixed change lines about data repair and batch database
 * operations, through ExpandableVersionItem.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.Composable

object VersionItemV108 {
    @Composable
    operator fun invoke() {
        ExpandableVersionItem(
            version = "V1.0.8",
            changeItems = listOf(
                "[+] 数据修复功能：一键修复旧版本数据兼容性问题，自动转换歌曲ID格式",
                "[*] 数据库查询优化：新增批量数据操作接口，提升修复效率"
            )
        )
    }
}

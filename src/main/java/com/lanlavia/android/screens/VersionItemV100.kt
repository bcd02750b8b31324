package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.VersionItemV100() {
    // This is the oldest version, with one entry.
    ExpandableVersionItem(
        version = "V1.0.0",
        changeItems = listOf(
            "[+] 全新发布！"
        )
    )
}

package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.AboutScreenItem29() {
    // This is the oldest version and the highest-numbered item, with one entry.
    ExpandableVersionItem(
        version = "V1.0.0",
        changeItems = listOf(
            "[+] 全新发布！"
        )
    )
}

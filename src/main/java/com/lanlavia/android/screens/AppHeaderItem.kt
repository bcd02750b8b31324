package com.lanlavia.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object AppHeaderItem {
    @Composable
    operator fun LazyItemScope.invoke() {
        AppHeader()
    }
}

/*
 * Wraps AppHeader so that AppHeaderItem() works as a composable call.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.Composable

object AppHeaderItem {
    @Composable
    operator fun invoke() {
        AppHeader()
    }
}

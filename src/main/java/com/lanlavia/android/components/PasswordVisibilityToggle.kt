/*
 * Icon button that inverts the caller-owned password visibility flag, like the confirm-password
 * toggle but driving its own state.
 */
package com.lanlavia.android.components

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 密码可见性切换按钮
 */
@Composable
fun PasswordVisibilityToggle(passwordVisible: MutableState<Boolean>) {
    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
        PasswordVisibilityIcon(passwordVisible)
    }
}

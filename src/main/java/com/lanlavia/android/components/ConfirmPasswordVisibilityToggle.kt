/*
 * Icon button that flips the caller-owned confirm-password visibility flag and shows the matching
 * eye icon.
 */
package com.lanlavia.android.components

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 确认密码可见性切换按钮
 */
@Composable
fun ConfirmPasswordVisibilityToggle(confirmPasswordVisible: MutableState<Boolean>) {
    // Writing the shared state recomposes its readers, so the icon below redraws.
    IconButton(onClick = { confirmPasswordVisible.value = !confirmPasswordVisible.value }) {
        PasswordVisibilityIcon(confirmPasswordVisible)
    }
}

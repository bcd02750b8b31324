/*
 * Chooses the eye icon and its accessibility label from a visibility flag, and both toggle buttons
 * here wrap it.
 */
package com.lanlavia.android.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 密码可见性图标
 */
@Composable
fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    // True shows the open eye, labelled with the next action (hiding the password); false shows
    // the crossed eye, labelled to show it.
    Icon(
        imageVector = if (passwordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = if (passwordVisible.value) "隐藏密码" else "显示密码"
    )
}

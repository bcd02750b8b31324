/*
 * Shows an error-colored warning that the two passwords differ.
 */
package com.lanlavia.android.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 密码不匹配提示文本
 */
@Composable
fun PasswordMismatchText(passwordsMatch: Boolean, confirmPassword: MutableState<String>) {
    // A blank confirmation hides the warning even when passwordsMatch is false, so an untouched
    // field shows nothing.
    if (confirmPassword.value.isNotBlank() && !passwordsMatch) {
        Text(
            text = "两次密码不一致",
            color = MaterialTheme.colorScheme.error
        )
    }
}

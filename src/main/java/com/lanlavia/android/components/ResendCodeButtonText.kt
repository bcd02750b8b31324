/*
 * Button label driven by a countdown that the caller runs.
 */
package com.lanlavia.android.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 重发验证码按钮文本
 */
@Composable
fun RowScope.ResendCodeButtonText(countDown: MutableState<Int>) {
    // Zero or negative counts show the initial get-code label, e.g. 30 shows the resend text with
    // 30 seconds.
    Text(if (countDown.value > 0) "重新获取 (${countDown.value}秒)" else "获取验证码")
}

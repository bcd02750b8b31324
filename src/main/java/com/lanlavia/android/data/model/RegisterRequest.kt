package com.lanlavia.android.data.model

/**
 * 注册请求，code 为邮箱收到的验证码
 */
data class RegisterRequest(
    val email: String,
    val password: String,
    val udid: String,
    val code: String
)

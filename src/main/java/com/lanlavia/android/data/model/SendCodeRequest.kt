package com.lanlavia.android.data.model

/**
 * 发送验证码请求，type 为用途（注册时为 "reg"）
 */
data class SendCodeRequest(
    val email: String,
    val type: String
)

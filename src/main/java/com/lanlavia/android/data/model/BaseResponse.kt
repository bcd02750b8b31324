package com.lanlavia.android.data.model

/**
 * 基础响应结构
 */
data class BaseResponse<T>(
    val code: Int,
    val data: T?,
    val msg: String,
    val sign: String,
    val time: Long
)

package com.lanlavia.android.data.model

/**
 * 保存用户扩展字段的请求（云端备份的 key 为 "CloudBackup"）
 */
data class SetExtendRequest(
    val token: String,
    val key: String,
    val value: String
)

/*
 * Holds core account fields; only id is non-nullable, and every other field may be null.
 */
package com.lanlavia.android.data.model

data class UserBasicInfo(
    val id: Int,
    val name: String?,
    val email: String?,
    val vipExpDate: String?,
    val vipExpTime: Long?
)

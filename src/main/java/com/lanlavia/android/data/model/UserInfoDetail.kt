/*
 * Holds a fuller user profile where only uid is non-nullable; extend is typed Any?, so callers
 * must check its runtime type before use.
 */
package com.lanlavia.android.data.model

data class UserInfoDetail(
    val acctno: String?,
    val email: String?,
    val extend: Any?,
    val fen: Int?,
    val invCode: String?,
    val invID: Int?,
    val name: String?,
    val openQQ: String?,
    val openWx: String?,
    val phone: String?,
    val pic: String?,
    val uid: Int,
    val vipExpDate: String?,
    val vipExpTime: Long?
)

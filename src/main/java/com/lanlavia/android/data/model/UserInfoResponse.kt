/*
 * Combines a token, basic user info and optional extended data in one reply.
 */
package com.lanlavia.android.data.model

data class UserInfoResponse(
    val token: String,
    val info: UserBasicInfo,
    val extend: UserExtend?
)

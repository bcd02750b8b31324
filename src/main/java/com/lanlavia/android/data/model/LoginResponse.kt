/*
 * Login result made of a state string, a token and optional user detail.
 */
package com.lanlavia.android.data.model

data class LoginResponse(
    val info: UserInfoDetail?,
    val state: String,
    val token: String
)

/*
 * Carries account, password and udid together as one login request.
 */
package com.lanlavia.android.data.model

data class LoginRequest(
    val account: String,
    val password: String,
    val udid: String
)

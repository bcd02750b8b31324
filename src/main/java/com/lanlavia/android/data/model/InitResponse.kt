/*
 * Response envelope pairing code and msg with optional InitData, sign and time.
 */
package com.lanlavia.android.data.model

data class InitResponse(
    val code: Int,
    val data: InitData?,
    val msg: String,
    val sign: String,
    val time: Long
)

/*
 * Notice record holding an id, a visit value, content text and a time.
 */
package com.lanlavia.android.data.model

data class NoticeInfo(
    val id: Int,
    val visit: Int,
    val content: String,
    val time: Long
)

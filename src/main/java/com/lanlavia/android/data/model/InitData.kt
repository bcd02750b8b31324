/*
 * Groups the extend, notice and version parts, and any of them may be null.
 */
package com.lanlavia.android.data.model

data class InitData(
    val extend: ExtendInfo?,
    val notice: NoticeInfo?,
    val version: VersionInfo?
)

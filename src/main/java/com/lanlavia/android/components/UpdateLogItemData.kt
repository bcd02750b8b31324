/*
 * Holds one update-log entry: its category and its text.
 */
package com.lanlavia.android.components

data class UpdateLogItemData(
    val type: UpdateLogType,
    val content: String
)

/*
 * Carries one optional extended user setting, held as a nullable string.
 */
package com.lanlavia.android.data.model

data class UserExtend(
    val CloudBackup: String?
)

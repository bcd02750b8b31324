/*
 * Derives a device identifier by joining ANDROID_ID with brand, model, manufacturer and board,
 * separated by hyphens, and hashing the result with MD5. Repeated calls return the same value as
 * long as those inputs do not change.
 */
package com.lanlavia.android.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

object DeviceUtils {

    fun getUDID(context: Context): String {
        val deviceInfo = buildString {
            // A null ANDROID_ID becomes an empty string, so the joined text then starts with "-".
            append(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
            append("-")
            append(Build.BRAND)
            append("-")
            append(Build.MODEL)
            append("-")
            append(Build.MANUFACTURER)
            append("-")
            append(Build.BOARD)
        }
        
        return md5(deviceInfo)
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Each of the 16 digest bytes is written as two lowercase hex digits, giving a
        // 32-character string.
        return md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

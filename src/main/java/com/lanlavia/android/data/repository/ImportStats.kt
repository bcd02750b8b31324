/*
 * Holds three counts from an import: songs requested, received and converted.
 */
package com.lanlavia.android.data.repository

data class ImportStats(
    val totalRequested: Int,
    val totalReceived: Int,
    val totalConverted: Int
)

/*
 * Holds a progress indicator's visibility, label text and percentage value.
 */
package com.lanlavia.android.data.repository

data class ImportProgress(
    val show: Boolean,
    val text: String,
    val percent: Int
)

/*
 * Holds extended info as a single qq string that may be null.
 */
package com.lanlavia.android.data.model

data class ExtendInfo(
    val qq: String?
)

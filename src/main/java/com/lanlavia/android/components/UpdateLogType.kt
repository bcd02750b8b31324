/*
 * Categories for update-log entries: added, optimized and removed items.
 */
package com.lanlavia.android.components

enum class UpdateLogType {
    ADD, OPTIMIZE, REMOVE
}

/*
 * Models a backed-up playlist whose id may be a number or a string; getIdAsLong normalizes that
 * id, and isSystemPlaylist combines the result with the isSystem flag.
 */
package com.lanlavia.android.data.model

import com.lanlavia.android.utils.BackupConverter

/**
 * 备份歌单数据模型
 */
data class BackupPlaylist(
    val id: Any,                  // 原始ID（可能是数字或字符串）
    val name: String,
    val description: String?,
    val isSystem: Boolean = false,  // 系统歌单标识
    val songs: List<BackupSong>,
    val createdAt: String,
    val updatedAt: String
) {
    /**
     * 获取ID的Long值
     */
    fun getIdAsLong(): Long {
        // A string that does not parse, or any other type, yields 0, so "12" gives 12 and "abc"
        // gives 0.
        return when (id) {
            is Number -> id.toLong()
            is String -> id.toLongOrNull() ?: 0L
            else -> 0L
        }
    }
    
    /**
     * 判断是否为系统歌单
     */
    fun isSystemPlaylist(): Boolean {
        val longId = getIdAsLong()
        // Any one of the three conditions is enough, including an id of -1.
        return isSystem || longId == -1L || longId == BackupConverter.SYSTEM_PLAYLIST_BACKUP_ID
    }
}

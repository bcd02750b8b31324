package com.lanlavia.android.data.model

/**
 * 云端备份数据（用于上传和下载）
 */
data class CloudBackupData(
    val playlists: List<BackupPlaylist>,
    val currentPlaylist: CurrentPlaylistBackup,
    val exportedAt: String
)

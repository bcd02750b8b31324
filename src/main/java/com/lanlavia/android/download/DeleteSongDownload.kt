/*
 * Removes a song's downloaded file and its database record, then drops the song from
 * DownloadManager's in-memory download states. Errors are logged and returned as a failure.
 */
package com.lanlavia.android.download

import android.content.Context
import android.util.Log
import com.lanlavia.android.data.database.AppDatabase
import java.io.File

/**
 * 删除歌曲下载
 * @param context Android Context
 * @param songId 歌曲 ID
 * @return 删除结果
 */
suspend fun deleteSongDownload(
    context: Context,
    songId: String
): Result<Unit> {
    return try {
        val dao = AppDatabase.getDatabase(context).downloadDao()
        val download = dao.getDownloadBySongId(songId)
        
        // With no record for songId nothing is deleted, yet the state entry is still removed and
        // success returned.
        download?.let {
            // 删除本地文件
            it.filePath?.let { path ->
                val file = File(path)
                if (file.exists()) {
                    // The delete result is not checked, so a file that stays on disk does not stop
                    // the record from being removed.
                    file.delete()
                }
            }
            
            // 删除数据库记录
            dao.deleteDownloadBySongId(songId)
        }
        DownloadManager._downloadStates.value = DownloadManager._downloadStates.value - songId
        
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("DownloadManager", "删除下载失败", e)
        Result.failure(e)
    }
}

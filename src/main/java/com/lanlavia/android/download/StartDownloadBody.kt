/*
 * Downloads one song at the chosen audio quality into the app's download directory and tracks it
 * in two places: the download table and DownloadManager's shared state map. The function first
 * rejects songs that already have a completed record, inserts a DOWNLOADING row, and then streams
 * the HTTP body to the file while updating progress after each chunk. It then fetches lyrics,
 * writes metadata, marks the row completed, requests a media scan and publishes a COMPLETED state.
 * Any exception marks the row FAILED and returns a failure, while success returns the file's
 * absolute path.
 */
package com.lanlavia.android.download

import android.content.Context
import android.media.MediaScannerConnection
import android.util.Log
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.database.entity.DownloadEntity
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioQuality
import okhttp3.Request
import java.io.File

/**
 * 下载+元数据写入完整流程。
 */
internal suspend fun startDownloadBody(context: Context, song: Song, targetQuality: AudioQuality): Result<String> {
    try {
        val downloadDao = AppDatabase.getDatabase(context).downloadDao()

        // 检查是否已存在
        val existingDownload = downloadDao.getDownloadBySongId(song.id)
        // Only a COMPLETED record blocks the download, so an existing DOWNLOADING or FAILED row
        // for the same song id lets it run again.
        if (existingDownload?.status == "COMPLETED") {
            return Result.failure(Exception("歌曲已下载"))
        }
        
        // 构建下载URL
        val downloadUrl = DownloadManager.buildDownloadUrl(song, targetQuality)
        
        // 确定保存路径
        val downloadDir = DownloadManager.getDownloadDirectory(context)
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        
        val extension = targetQuality.extension
        // The name follows the pattern "artist - name.ext", so two songs with the same artist and
        // title at the same quality resolve to the same file.
        val fileName = DownloadManager.sanitizeFileName("${song.artist} - ${song.name}.$extension")
        val file = File(downloadDir, fileName)
        
        // 保存下载记录到数据库
        val downloadRecord = DownloadEntity(
            songId = song.id,
            songName = song.name,
            artist = song.artist,
            album = song.album,
            picUrl = song.pic,
            platform = song.platform,
            quality = targetQuality.value,
            status = "DOWNLOADING",
            progress = 0,
            filePath = file.absolutePath
        )
        // The row is inserted before any network work so that every later failure path can mark it
        // FAILED by song id.
        downloadDao.insertDownload(downloadRecord)
        
        // 执行下载
        val request = Request.Builder()
            .url(downloadUrl)
            .build()
        
        // `execute()` is a blocking OkHttp call, so this function waits for the response headers
        // on the calling coroutine's thread.
        val response = DownloadManager.okHttpClient.newCall(request).execute()
        
        if (!response.isSuccessful) {
            response.close()
            downloadDao.updateStatus(song.id, "FAILED", "下载失败: ${response.code}")
            return Result.failure(Exception("下载失败: ${response.code}"))
        }
        
        val body = response.body
        if (body == null) {
            downloadDao.updateStatus(song.id, "FAILED", "响应体为空")
            return Result.failure(Exception("响应体为空"))
        }

        // OkHttp returns -1 here when the length is unknown, and the check below then keeps
        // progress at 0.
        val totalBytes = body.contentLength()
        var downloadedBytes = 0L
        
        // 写入文件
        body.byteStream().use { inputStream ->
            file.outputStream().use { outputStream ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead
                    
                    // For example, 4,096,000 of 8,192,000 bytes gives 409,600,000 / 8,192,000 =
                    // 50.
                    val progress = if (totalBytes > 0) {
                        ((downloadedBytes * 100) / totalBytes).toInt()
                    } else 0

                    // 更新进度
                    downloadDao.updateProgress(song.id, progress, downloadedBytes)
                    
                    // A new map with this song's entry replaced is assigned on every 8 KB chunk,
                    // the same rate as the database progress writes.
                    DownloadManager._downloadStates.value = DownloadManager._downloadStates.value + (song.id to DownloadManager.DownloadState(
                        songId = song.id,
                        progress = progress,
                        downloadedSize = downloadedBytes,
                        totalSize = totalBytes,
                        status = "DOWNLOADING"
                    ))
                }
            }
        }
        
        // 下载完成后写入元数据
        try {
            // Lyrics lookup and tag writing share one try block, so a failure in either is only
            // logged and the download still counts as complete.
            val songWithLyrics = DownloadManager.fetchLyricsForSong(song)
            writeSongAudioMetadata(file, songWithLyrics)
            Log.d("DownloadManager", "元数据写入成功: ${song.name}")
        } catch (e: Exception) {
            Log.e("DownloadManager", "元数据写入失败: ${song.name}", e)
        }

        // 标记完成
        downloadDao.markAsCompleted(song.id, file.absolutePath, System.currentTimeMillis())
        
        // 通知 Android 系统扫描新文件到媒体库
        MediaScannerConnection.scanFile(context,
            arrayOf(file.absolutePath),
            arrayOf("audio/*")
        ) { path, uri ->
            Log.d("DownloadManager", "媒体扫描完成: $path -> $uri")
        }

        // Progress is forced to 100 here, even when an unknown length kept it at 0 during the
        // transfer.
        DownloadManager._downloadStates.value = DownloadManager._downloadStates.value + (song.id to DownloadManager.DownloadState(
            songId = song.id,
            progress = 100,
            downloadedSize = downloadedBytes,
            totalSize = totalBytes,
            status = "COMPLETED"
        ))
        
        Log.d("DownloadManager", "下载完成: ${song.name} -> ${file.absolutePath}")
        return Result.success(file.absolutePath)
        
    } catch (e: Exception) {
        Log.e("DownloadManager", "下载异常", e)
        // The nested try makes sure a database error is only logged, and the original exception is
        // still the one returned.
        try {
            // A fresh DAO is fetched because `downloadDao` is scoped to the outer try block.
            AppDatabase.getDatabase(context).downloadDao().updateStatus(song.id, "FAILED", e.message)
        } catch (dbError: Exception) {
            Log.e("DownloadManager", "更新数据库失败", dbError)
        }
        return Result.failure(e)
    }
}

/*
 * Writes song tags into a downloaded audio file, choosing DownloadManager's MP3 or FLAC writer by
 * file extension, case-insensitively.
 */
package com.lanlavia.android.download

import android.util.Log
import com.lanlavia.android.data.model.Song
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import org.jaudiotagger.tag.TagOptionSingleton

/**
 * 根据文件扩展名写入 MP3/FLAC 元数据
 */
internal fun writeSongAudioMetadata(file: File, song: Song) {
    try {
        // Silences jaudiotagger's java.util.logging output before tagging.
        Logger.getLogger("org.jaudiotagger").level = Level.OFF
        try {
            // If Android mode cannot be enabled, this is only logged and tagging still goes ahead.
            TagOptionSingleton.getInstance().isAndroid = true
        } catch (e: Exception) {
            Log.w("DownloadManager", "无法设置 Android 模式: ${e.message}")
        }
        when {
            file.extension.equals("mp3", ignoreCase = true) -> DownloadManager.writeMp3Metadata(file, song)
            file.extension.equals("flac", ignoreCase = true) -> DownloadManager.writeFlacMetadata(file, song)
            else -> Log.w("DownloadManager", "不支持的音频格式: ${file.extension}")
        }
    } catch (e: Exception) {
        Log.e("DownloadManager", "写入元数据异常: ${file.name}", e)
        // The exception is rethrown after logging so callers see it, whereas an unsupported
        // extension only logs a warning and returns normally.
        throw e
    }
}

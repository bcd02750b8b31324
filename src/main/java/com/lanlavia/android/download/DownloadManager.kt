/*
 * Downloads songs to a LanlaVia folder under the public Music directory, then embeds title,
 * artist, album, lyrics and cover art into the saved MP3 or FLAC file. startDownload streams the
 * audio with the shared OkHttp client, fetches and formats lyrics, and writes tags, publishing
 * per-song progress in downloadStates along the way. batchDownload calls startDownload for each
 * song in list order and tallies the results in batchDownloadProgress. The downloadedFiles map
 * connects startDownload to deleteDownload, and both state flows are keyed or reset by these
 * methods alone within this object.
 */
package com.lanlavia.android.download

import android.content.Context
import android.os.Environment
import android.util.Log
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.repository.LyricsRepository
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jaudiotagger.audio.flac.FlacFileReader
import org.jaudiotagger.audio.flac.FlacFileWriter
import org.jaudiotagger.audio.mp3.MP3FileReader
import org.jaudiotagger.audio.mp3.MP3FileWriter
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.flac.FlacTag

/**
 * 下载管理器
 */
object DownloadManager {

    private const val TAG = "DownloadManager"
    
    /**
     * One client is shared by every download so connections and threads are reused across calls.
     */
    internal val okHttpClient = OkHttpClient()
    private val lyricsRepository = LyricsRepository()

    /**
     * Where startDownload saved each song, by song id, since the file name is built from title and
     * artist and deleteDownload gets only the id.
     */
    private val downloadedFiles = java.util.concurrent.ConcurrentHashMap<String, File>()

    /**
     * Status holds one of the strings set in this file: DOWNLOADING, COMPLETED or FAILED. Progress
     * is a whole percentage from 0 to 100, and totalSize is -1 or 0 when the length was unknown or
     * not yet read.
     */
    data class DownloadState(
        val songId: String,
        val progress: Int,
        val downloadedSize: Long,
        val totalSize: Long,
        val status: String
    )

    /**
     * Each write builds a new map with the song's entry replaced, so collectors see a fresh map
     * value on every progress step.
     */
    internal val _downloadStates = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val downloadStates: StateFlow<Map<String, DownloadState>> = _downloadStates

    /**
     * Downloading counts songs currently inside startDownload; currentSong is empty between songs.
     */
    data class BatchDownloadProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val downloading: Int,
        val currentSong: String = ""
    )

    internal val _batchDownloadProgress = MutableStateFlow<BatchDownloadProgress?>(null)
    val batchDownloadProgress: StateFlow<BatchDownloadProgress?> = _batchDownloadProgress

    suspend fun startDownload(
        context: Context,
        song: Song,
        quality: AudioQuality
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val downloadUrl = buildDownloadUrl(song, quality)
            // The extension comes from the quality: flac for both FLAC qualities, mp3 otherwise.
            // writeAudioMetadata later picks the tag writer from this extension.
            val fileName = sanitizeFileName("${song.name} - ${song.artist}.${quality.extension}")
            val downloadDir = getDownloadDirectory(context)

            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }

            val file = File(downloadDir, fileName)
            // The path is recorded before the request is made, so a failed or partial download
            // still leaves an entry that deleteDownload can use.
            downloadedFiles[song.id] = file

            _downloadStates.value = _downloadStates.value + (song.id to DownloadState(
                songId = song.id,
                progress = 0,
                downloadedSize = 0,
                totalSize = 0,
                status = "DOWNLOADING"
            ))

            val request = Request.Builder()
                .url(downloadUrl)
                .build()

            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // This throws before the output file is opened, so no file is created for a
                    // non-2xx response, and the catch below marks the song FAILED.
                    throw Exception("下载失败: HTTP ${response.code}")
                }

                val body = response.body ?: throw Exception("响应体为空")
                // OkHttp reports -1 here when the server sends no length, which makes the
                // percentage below stay at 0.
                val totalBytes = body.contentLength()
                var downloadedBytes = 0L

                body.byteStream().use { inputStream ->
                    file.outputStream().use { outputStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int

                        // Each read fills up to 8192 bytes, and every chunk written also publishes
                        // a new state.
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead

                            // Integer math truncates the percentage: 4096 of 10000 bytes gives
                            // 409600 / 10000 = 40.
                            val progress = if (totalBytes > 0) {
                                ((downloadedBytes * 100) / totalBytes).toInt()
                            } else {
                                0
                            }

                            _downloadStates.value = _downloadStates.value + (song.id to DownloadState(
                                songId = song.id,
                                progress = progress,
                                downloadedSize = downloadedBytes,
                                totalSize = totalBytes,
                                status = "DOWNLOADING"
                            ))
                        }
                    }
                }
            }

            // Lyrics and tags are handled only after the stream is closed, because the tag readers
            // reopen the file from disk.
            val songWithLyrics = fetchLyricsForSong(song)
            writeAudioMetadata(file, songWithLyrics)

            // The reported size is read after tagging, so it includes the embedded tags and cover
            // and can be larger than the HTTP length.
            _downloadStates.value = _downloadStates.value + (song.id to DownloadState(
                songId = song.id,
                progress = 100,
                downloadedSize = file.length(),
                totalSize = file.length(),
                status = "COMPLETED"
            ))

            Result.success(file.absolutePath)
        } catch (e: Exception) {
            // Any exception, including network errors mid-stream, lands here; bytes already
            // written stay on disk.
            _downloadStates.value = _downloadStates.value + (song.id to DownloadState(
                songId = song.id,
                progress = 0,
                downloadedSize = 0,
                totalSize = 0,
                status = "FAILED"
            ))
            Result.failure(e)
        }
    }

    /**
     * Returns the final tally; a failing song counts as failed and does not stop the remaining
     * songs.
     */
    suspend fun batchDownload(
        context: Context,
        songs: List<Song>,
        quality: AudioQuality,
        maxConcurrent: Int = 3
    ): Result<BatchDownloadProgress> = withContext(Dispatchers.IO) {
        try {
            val total = songs.size
            var completed = 0
            var failed = 0
            var downloading = 0

            _batchDownloadProgress.value = BatchDownloadProgress(
                total = total,
                completed = 0,
                failed = 0,
                downloading = 0,
                currentSong = ""
            )

            // A permit is taken before each song and given back after its result is counted.
            val semaphore = kotlinx.coroutines.sync.Semaphore(maxConcurrent)

            songs.forEach { song ->
                semaphore.acquire()
                downloading++

                _batchDownloadProgress.value = BatchDownloadProgress(
                    total = total,
                    completed = completed,
                    failed = failed,
                    downloading = downloading,
                    currentSong = song.name
                )

                // The call is awaited here, so the next song is taken only after this one
                // finishes, and downloading moves 0 to 1 to 0 for each song.
                val result = startDownload(context, song, quality)
                
                if (result.isSuccess) {
                    completed++
                } else {
                    failed++
                }

                downloading--
                semaphore.release()

                _batchDownloadProgress.value = BatchDownloadProgress(
                    total = total,
                    completed = completed,
                    failed = failed,
                    downloading = downloading,
                    currentSong = ""
                )
            }

            _batchDownloadProgress.value = BatchDownloadProgress(
                total = total,
                completed = completed,
                failed = failed,
                downloading = 0,
                currentSong = ""
            )

            // The value was set on the line above, so it is non-null here unless it was cleared
            // between these two steps.
            Result.success(_batchDownloadProgress.value!!)
        } catch (e: Exception) {
            _batchDownloadProgress.value = null
            Result.failure(e)
        }
    }

    /**
     * Clearing the flow does not stop a running batchDownload, which writes a new value at its
     * next update.
     */
    fun cancelBatchDownload() {
        _batchDownloadProgress.value = null
    }

    internal fun buildDownloadUrl(song: Song, quality: AudioQuality): String {
        // The base URL is joined without a separator, so it must end with a slash; br carries the
        // quality value and source the song's platform.
        return "${com.lanlavia.android.data.api.ApiConfig.musicBaseUrl}api/?source=${song.platform}&id=${song.id}&type=url&br=${quality.value}"
    }

    internal fun getDownloadDirectory(context: Context): File {
        // Files go to a LanlaVia folder under the shared public Music directory.
        val musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        return File(musicDir, "LanlaVia")
    }

    internal fun sanitizeFileName(fileName: String): String {
        // Every character from the set backslash, slash, colon, asterisk, question mark, quote,
        // angle brackets and pipe becomes an underscore, so "AC/DC" becomes "AC_DC".
        return fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    internal suspend fun fetchLyricsForSong(song: Song): Song {
        return try {
            // A failed result or thrown exception returns the song unchanged, so missing lyrics
            // never fail a download.
            val result = lyricsRepository.getLyrics(song.platform, song.id)
            if (result.isSuccess) {
                val lyricsList = result.getOrNull() ?: emptyList()
                val lrcString = lyricsList.joinToString("\n") { lyric ->
                    val time = formatTime(lyric.time)
                    val text = lyric.text
                    val trans = lyric.translation
                    // A translation goes on its own following line with no time tag, so an LRC
                    // reader shows it beneath the original.
                    if (trans.isNullOrEmpty()) "[$time]$text" else "[$time]$text\n$trans"
                }
                song.copy(lrc = lrcString)
            } else {
                song
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取歌词失败", e)
            song
        }
    }

    /**
     * Hundredths are truncated, not rounded: 83456 ms gives 1 minute, 23 seconds and 456 / 10 =
     * 45, printed as "01:23.45".
     */
    private fun formatTime(timeMs: Long): String {
        val minutes = timeMs / 1000 / 60
        val seconds = timeMs / 1000 % 60
        val millis = timeMs % 1000 / 10
        return String.format("%02d:%02d.%02d", minutes, seconds, millis)
    }

    /**
     * Any tagging error is logged and swallowed here, so the song is still marked COMPLETED with
     * an untagged file.
     */
    private suspend fun writeAudioMetadata(file: File, song: Song) = withContext(Dispatchers.IO) {
        val extension = file.extension.lowercase()
        try {
            when (extension) {
                "mp3" -> writeMp3Metadata(file, song)
                "flac" -> writeFlacMetadata(file, song)
                else -> Log.w(TAG, "不支持的音频格式: $extension")
            }
        } catch (e: Exception) {
            Log.e(TAG, "写入元数据失败: ${e.message}", e)
        }
    }

    internal fun writeMp3Metadata(file: File, song: Song) {
        try {
            val mp3File = MP3FileReader().read(file)
            
            // 创建默认标签
            mp3File.tag = mp3File.createDefaultTag()
            
            val tag = mp3File.tag
            
            // 设置基本元数据
            tag.setField(FieldKey.TITLE, song.name)
            tag.setField(FieldKey.ARTIST, song.artist)
            tag.setField(FieldKey.ALBUM, song.album)
            tag.setField(FieldKey.ALBUM_ARTIST, song.artist)

            // 设置歌词
            if (song.lrc.isNotEmpty()) {
                // Lyrics and cover each have their own catch so a failure in one still lets the
                // basic fields be saved.
                try {
                    tag.setField(FieldKey.LYRICS, song.lrc)
                } catch (e: Exception) {
                    Log.w(TAG, "MP3 歌词写入失败: ${e.message}")
                }
            }

            // 设置封面 - 使用StandardArtwork
            if (song.pic.isNotEmpty()) {
                try {
                    // The image is fetched with a plain blocking URL read on the calling IO
                    // thread, not through the shared OkHttp client.
                    val imageBytes = URL(song.pic).readBytes()
                    val bitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                    if (bitmap != null) {
                        val outputStream = java.io.ByteArrayOutputStream()
                        // Re-encoding as JPEG at quality 90 gives the image/jpeg MIME type set
                        // below whatever format the source was in.
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, outputStream)
                        val compressedBytes = outputStream.toByteArray()
                        bitmap.recycle()
                        
                        // 使用StandardArtwork设置封面
                        val artwork = org.jaudiotagger.tag.images.StandardArtwork()
                        artwork.binaryData = compressedBytes
                        artwork.mimeType = "image/jpeg"
                        artwork.pictureType = org.jaudiotagger.tag.reference.PictureTypes.DEFAULT_ID
                        tag.setField(artwork)
                        Log.d(TAG, "MP3 封面写入成功")
                    } else {
                        // Thrown only to reach the catch below, which logs a warning and skips the
                        // cover.
                        throw Exception("封面图片解码失败")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "MP3 封面写入失败: ${e.message}")
                }
            }

            // 写入文件
            MP3FileWriter().write(mp3File)
            Log.d(TAG, "MP3 元数据已保存: ${file.name}")
        } catch (e: Exception) {
            Log.e(TAG, "MP3 元数据写入异常", e)
            // Rethrown so writeAudioMetadata logs the failure; the download itself is unaffected.
            throw e
        }
    }

    internal fun writeFlacMetadata(file: File, song: Song) {
        try {
            // Unlike the MP3 path, the existing tag is kept and updated in place; if it is not a
            // FlacTag the cast throws and the write is skipped.
            val flacFile = FlacFileReader().read(file)
            
            // FLAC 使用 FlacTag 而不是普通 Tag
            val flacTag = flacFile.tag as FlacTag

            // 设置基本元数据 - 使用 setField 方法
            flacTag.setField(FieldKey.TITLE, song.name)
            flacTag.setField(FieldKey.ARTIST, song.artist)
            flacTag.setField(FieldKey.ALBUM, song.album)
            flacTag.setField(FieldKey.ALBUM_ARTIST, song.artist)

            // 设置歌词
            if (song.lrc.isNotEmpty()) {
                try {
                    flacTag.setField(FieldKey.LYRICS, song.lrc)
                } catch (e: Exception) {
                    Log.w(TAG, "FLAC 歌词写入失败: ${e.message}")
                }
            }

            // 设置封面
            if (song.pic.isNotEmpty()) {
                try {
                    // 从 URL 下载图片
                    val imageBytes = URL(song.pic).readBytes()
                    val bitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                    if (bitmap != null) {
                        // 转换为 JPEG 字节数组
                        val outputStream = java.io.ByteArrayOutputStream()
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, outputStream)
                        val compressedBytes = outputStream.toByteArray()

                        // 使用 FlacTag 的 createArtworkField 方法创建封面
                        val artworkField = flacTag.createArtworkField(
                            compressedBytes,
                            org.jaudiotagger.tag.reference.PictureTypes.DEFAULT_ID,
                            "image/jpeg",
                            "",
                            bitmap.width,
                            bitmap.height,
                            0,
                            0
                        )
                        bitmap.recycle()
                        flacTag.setField(artworkField)
                        Log.d(TAG, "FLAC 封面写入成功")
                    } else {
                        // Undecodable image data only logs a warning, and the remaining fields are
                        // still written.
                        Log.w(TAG, "FLAC 封面图片解码失败")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "FLAC 封面写入失败: ${e.message}", e)
                }
            }

            // 写入文件
            FlacFileWriter().write(flacFile)
            Log.d(TAG, "FLAC 元数据已保存: ${file.name}")
        } catch (e: Exception) {
            Log.e(TAG, "FLAC 元数据写入异常", e)
            throw e
        }
    }

    /**
     * Downloads the image at the URL, re-encodes it as JPEG at quality 90 and passes the bytes and
     * MIME type to writer; undecodable data throws instead.
     */
    private fun downloadAndWriteCover(coverUrl: String, writer: (ByteArray, String) -> Unit) {
        val imageBytes = URL(coverUrl).readBytes()
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

        if (bitmap != null) {
            val outputStream = java.io.ByteArrayOutputStream()
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, outputStream)
            val compressedBytes = outputStream.toByteArray()
            bitmap.recycle()
            writer(compressedBytes, "image/jpeg")
        } else {
            throw Exception("封面图片解码失败")
        }
    }

    suspend fun deleteDownload(context: Context, songId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Without a recorded path, the fallback is a file named by song id with an mp3
            // extension in the download folder.
            val file = downloadedFiles.remove(songId) ?: File(getDownloadDirectory(context), "$songId.mp3")
            if (file.exists()) {
                file.delete()
            }
            // The song's state is removed even when no file existed, so the UI drops it either
            // way.
            _downloadStates.value = _downloadStates.value - songId
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

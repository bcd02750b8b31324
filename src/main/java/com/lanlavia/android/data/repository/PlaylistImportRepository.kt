/*
 * Turns a playlist link or numeric ID into a platform key and playlist ID, fetches that playlist
 * through the shared music API service on the IO dispatcher, and wraps the songs in an
 * ImportResult. The platform comes either from the caller or from URL patterns tried in a fixed
 * order. Progress is reported through a callback at 5, 20 and 100 percent. Exceptions thrown
 * inside the import become ImportResult.Error instead of propagating.
 */
package com.lanlavia.android.data.repository

import android.util.Log
import com.lanlavia.android.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistImportRepository {
    
    private val apiService = RetrofitClient.musicApiService
    
    /**
     * 导入歌单
     * @param input 歌单链接或ID
     * @param platform 指定平台（可选）
     * @param onProgress 进度回调
     * @return 导入结果
     */
    suspend fun importPlaylist(
        input: String,
        platform: String = "auto",
        onProgress: (ImportProgress) -> Unit
    ): ImportResult = withContext(Dispatchers.IO) {
        try {
            // The callback runs inside withContext(Dispatchers.IO), so it is invoked on a
            // background thread.
            onProgress(ImportProgress(show = true, text = "正在解析歌单...", percent = 5))
            
            // 1. 提取平台和ID
            val (parsedPlatform, playlistId) = if (platform != "auto") {
                // A forced platform outside netease, kuwo and qq still accepts a bare numeric ID
                // but rejects links. The elvis below covers the whole if-else, so null from either
                // parser returns Error.
                extractPlaylistId(input, platform)
            } else {
                parsePlaylistInput(input)
            } ?: return@withContext ImportResult.Error("无法识别歌单链接或ID，请检查输入")
            
            Log.d("PlaylistImport", "平台: $parsedPlatform, ID: $playlistId")
            
            // 2. 获取歌单信息
            onProgress(ImportProgress(show = true, text = "正在获取歌单信息...", percent = 20))
            val playlistResponse = apiService.getPlaylist(parsedPlatform, playlistId)
            
            // A non-200 code and a missing list both fail here, and the server message is included
            // in the error text.
            if (playlistResponse.code != 200 || playlistResponse.data?.list == null) {
                return@withContext ImportResult.Error("获取歌单信息失败: ${playlistResponse.message}")
            }
            
            // The list is non-null after the check above, so the elvis only satisfies the nullable
            // type.
            val songs = playlistResponse.data?.list ?: emptyList()
            
            if (songs.isEmpty()) {
                return@withContext ImportResult.Error("歌单中没有歌曲")
            }
            
            // 为每首歌设置平台信息
            val songsWithPlatform = songs.map { song ->
                song.copy(platform = parsedPlatform)
            }
            
            Log.d("PlaylistImport", "获取到 ${songsWithPlatform.size} 首歌曲")
            // Only up to the first three songs are logged, to keep the log short on large
            // playlists.
            songsWithPlatform.take(3).forEachIndexed { index, song ->
                Log.d("PlaylistImport", "歌曲${index + 1}: id=${song.id}, name=${song.name}, artist=${song.artist}, platform=${song.platform}")
            }
            
            // 3. 返回结果
            onProgress(ImportProgress(show = true, text = "导入完成！", percent = 100))
            
            // All three counts come from the same list, since map keeps the size: 30 songs gives
            // 30/30/30.
            return@withContext ImportResult.Success(
                playlistName = playlistResponse.data?.info?.name ?: "导入的歌单",
                playlistDescription = playlistResponse.data?.info?.desc ?: "从${getPlatformName(parsedPlatform)}导入",
                songs = songsWithPlatform,
                stats = ImportStats(
                    totalRequested = songs.size,
                    totalReceived = songs.size,
                    totalConverted = songsWithPlatform.size
                )
            )
            
        } catch (e: Exception) {
            Log.e("PlaylistImport", "导入失败", e)
            // An exception without a message falls back to a generic retry text.
            return@withContext ImportResult.Error(e.message ?: "导入失败，请稍后重试")
        }
    }
    
    /**
     * 从指定平台提取歌单ID
     */
    private fun extractPlaylistId(input: String, platform: String): Pair<String, String>? {
        val cleanInput = input.trim()
        
        // 如果输入就是纯ID，直接返回
        if (cleanInput.matches(Regex("\\d+"))) {
            // Any platform string is accepted with a bare ID and returned unchanged: ("123",
            // "foo") gives ("foo", "123").
            return platform to cleanInput
        }
        
        return when (platform) {
            "netease" -> {
                // Only the id query parameter is checked, with no domain check.
                val match = Regex("[?&]id=(\\d+)").find(cleanInput)
                if (match != null) "netease" to match.groupValues[1] else null
            }
            "kuwo" -> {
                // The lazy .*? takes the first "/digits" segment after kuwo.cn.
                val match = Regex("kuwo\\.cn.*?/(\\d+)").find(cleanInput)
                if (match != null) "kuwo" to match.groupValues[1] else null
            }
            "qq" -> {
                // The /playlist/ path form is tried before the id= query form.
                var match = Regex("/playlist/(\\d+)").find(cleanInput)
                if (match != null) return "qq" to match.groupValues[1]
                match = Regex("[?&]id=(\\d+)").find(cleanInput)
                if (match != null) "qq" to match.groupValues[1] else null
            }
            else -> null
        }
    }
    
    /**
     * 自动解析任意格式的输入
     */
    private fun parsePlaylistInput(input: String): Pair<String, String>? {
        val cleanInput = input.trim()
        
        // 网易云音乐链接
        var match = Regex("music\\.163\\.com.*[?&]id=(\\d+)").find(cleanInput)
        // The greedy .* makes the last id= win: "music.163.com/p?id=1&id=2" yields 2.
        if (match != null) return "netease" to match.groupValues[1]
        
        // QQ音乐链接
        match = Regex("y\\.qq\\.com.*?/playlist/(\\d+)").find(cleanInput)
        // The order of checks matters: NetEase first, then QQ path, then QQ query, then Kuwo, so a
        // link matching several patterns resolves to the earliest.
        if (match != null) return "qq" to match.groupValues[1]
        
        match = Regex("y\\.qq\\.com.*[?&]id=(\\d+)").find(cleanInput)
        if (match != null) return "qq" to match.groupValues[1]
        
        // 酷我音乐链接
        match = Regex("kuwo\\.cn.*?/(\\d+)").find(cleanInput)
        if (match != null) return "kuwo" to match.groupValues[1]
        
        // 纯ID（默认网易云）
        if (cleanInput.matches(Regex("\\d+"))) {
            // Bare digits with no host default to netease.
            return "netease" to cleanInput
        }
        
        return null
    }
    
    /**
     * 获取平台名称
     */
    private fun getPlatformName(source: String): String {
        // Used only for the fallback description, and unknown keys get a generic label.
        return when (source) {
            "netease" -> "网易云音乐"
            "kuwo" -> "酷我音乐"
            "qq" -> "QQ音乐"
            else -> "未知平台"
        }
    }
}

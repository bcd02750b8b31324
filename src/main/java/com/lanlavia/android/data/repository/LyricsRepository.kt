/*
 * Fetches raw LRC lyrics for a given source and id over HTTP, parses them into LyricLine entries,
 * and wraps the outcome in a Result. The Retrofit service is built lazily on first use, with its
 * own OkHttp client that logs full request and response bodies. getLyrics runs on the IO
 * dispatcher. An empty parse result or any caught exception becomes a failure, so a success always
 * carries at least one line.
 */
package com.lanlavia.android.data.repository

import android.util.Log
import com.lanlavia.android.data.api.ApiConfig
import com.lanlavia.android.data.api.LyricsApiService
import com.lanlavia.android.data.parser.LyricsParser
import com.lanlavia.android.screens.LyricLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class LyricsRepository {
    
    /**
     * A Kotlin lazy delegate builds this service once, on the first getLyrics call, and reuses it
     * after that.
     */
    private val api by lazy {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        
        val client = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .build()

        Retrofit.Builder()
            .baseUrl(ApiConfig.musicBaseUrl)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(LyricsApiService::class.java)
    }
    
    /**
     * 获取歌词
     */
    suspend fun getLyrics(source: String, id: String): Result<List<LyricLine>> = withContext(Dispatchers.IO) {
        try {
            Log.d("LyricsRepository", "获取歌词: source=$source, id=$id")
            
            // 获取 LRC 原始歌词
            val lrcContent = api.getLyrics(
                source,
                id,
                "lrc"
            )
            
            Log.d("LyricsRepository", "歌词原始数据长度: ${lrcContent.length}")
            
            // 使用解析器解析
            val lyrics = LyricsParser.parseLyrics(lrcContent)
            
            Log.d("LyricsRepository", "解析后歌词行数: ${lyrics.size}")
            
            // A response that parses to zero lines is reported as a "no lyrics" failure rather
            // than an empty success.
            if (lyrics.isEmpty()) {
                Result.failure(Exception("暂无歌词"))
            } else {
                Result.success(lyrics)
            }
        } catch (e: Exception) {
            Log.e("LyricsRepository", "获取歌词失败", e)
            Result.failure(e)
        }
    }
}

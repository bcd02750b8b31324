package com.lanlavia.android.data.api

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 歌词接口：type 为 "lrc" 时返回 LRC 原文
 */
interface LyricsApiService {
    @GET("api/")
    suspend fun getLyrics(
        @Query("source") source: String,
        @Query("id") id: String,
        @Query("type") type: String
    ): String
}

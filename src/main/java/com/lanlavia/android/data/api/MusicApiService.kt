/*
 * Declares the music endpoints for Retrofit. Every call hits api/ with a fixed type in the path
 * plus its own @Query parameters. All replies except getToplists come wrapped in MusicResponse.
 */
package com.lanlavia.android.data.api

import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.model.ToplistsResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 音乐接口：同一个 api/ 路径，用 type 区分功能；code 为 200 表示成功
 */
interface MusicApiService {
    @GET("api/?type=search")
    suspend fun search(
        @Query("source") source: String,
        @Query("keyword") keyword: String,
        @Query("limit") limit: Int,
        @Query("page") page: Int
    ): MusicResponse<SearchData>

    @GET("api/?type=aggregateSearch")
    suspend fun aggregateSearch(
        @Query("keyword") keyword: String,
        @Query("limit") limit: Int,
        @Query("page") page: Int
    ): MusicResponse<SearchData>

    /**
     * The Kotlin parameter is named platform, but it is sent as the source query parameter.
     */
    @GET("api/?type=playlist")
    suspend fun getPlaylist(
        @Query("source") platform: String,
        @Query("id") id: String
    ): MusicResponse<SongListData>

    @GET("api/?type=toplist")
    suspend fun getToplist(
        @Query("source") source: String,
        @Query("id") id: String
    ): MusicResponse<SongListData>

    /**
     * Unlike the other calls, this reply is not wrapped in MusicResponse.
     */
    @GET("api/?type=toplists")
    suspend fun getToplists(@Query("source") source: String): ToplistsResponse
}

/**
 * data is declared nullable, and Gson leaves it null when the field is absent from the JSON.
 */
data class MusicResponse<T>(
    val code: Int,
    val message: String,
    val data: T?
)

data class SearchData(
    val results: List<Song>
)

/**
 * 歌单和排行榜的歌曲列表；info 只有歌单才有
 */
data class SongListData(
    val list: List<Song>?,
    val info: PlaylistInfo?
)

data class PlaylistInfo(
    val name: String?,
    val desc: String?
)

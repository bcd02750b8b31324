/*
 * Provides the single music API service. It is built lazily on an OkHttp client that gets a disk
 * cache only if initializeCache ran first.
 */
package com.lanlavia.android.data.api

import android.content.Context
import com.lanlavia.android.data.cache.CacheManager
import com.lanlavia.android.data.preferences.CachePreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 音乐接口的共享客户端
 */
object RetrofitClient {
    private var cache: Cache? = null

    /**
     * 给共享的 OkHttp 客户端加上磁盘缓存，大小取自缓存设置；须在第一次请求之前调用
     */
    fun initializeCache(context: Context) {
        // runBlocking blocks the calling thread until DataStore yields the stored maximum size, so
        // the cache can be sized synchronously.
        val maxSize = runBlocking { CachePreferences(context).maxCacheSize.first() }
        cache = CacheManager(context.applicationContext).getHttpCache(maxSize)
    }

    /**
     * The lazy block reads cache only once, on first use of musicApiService. A cache set after
     * that point is never attached.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply { cache?.let { cache(it) } }.build()
    }

    val musicApiService: MusicApiService by lazy {
        Retrofit.Builder()
            .baseUrl(ApiConfig.musicBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MusicApiService::class.java)
    }
}

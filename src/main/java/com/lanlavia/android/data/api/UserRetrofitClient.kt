/*
 * Builds the user API service lazily on Retrofit's default client, so these calls never get the
 * disk cache that initializeCache sets up.
 */
package com.lanlavia.android.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 用户接口（登录、注册、云端备份、版本与公告）的客户端
 */
object UserRetrofitClient {
    val apiService: UserApiService by lazy {
        Retrofit.Builder()
            .baseUrl(ApiConfig.userBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(UserApiService::class.java)
    }
}

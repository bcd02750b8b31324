/*
 * Declares the user-account endpoints. init is a GET; every other call POSTs a JSON body built by
 * Gson and gets its reply wrapped in BaseResponse.
 */
package com.lanlavia.android.data.api

import com.lanlavia.android.data.model.BaseResponse
import com.lanlavia.android.data.model.InitResponse
import com.lanlavia.android.data.model.LoginRequest
import com.lanlavia.android.data.model.LoginResponse
import com.lanlavia.android.data.model.RegisterRequest
import com.lanlavia.android.data.model.SendCodeRequest
import com.lanlavia.android.data.model.SetExtendRequest
import com.lanlavia.android.data.model.UserInfoResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 用户接口：code 为 0 表示成功，失败原因在 msg
 */
interface UserApiService {
    @GET("init")
    suspend fun initialize(): InitResponse

    /**
     * BaseResponse<Any> is used where the reply's data is not read as a typed model.
     */
    @POST("sendCode")
    suspend fun sendVerifyCode(@Body request: SendCodeRequest): BaseResponse<Any>

    @POST("register")
    suspend fun register(@Body request: RegisterRequest): BaseResponse<Any>

    @POST("login")
    suspend fun login(@Body request: LoginRequest): BaseResponse<LoginResponse>

    /**
     * getUserInfo and logout send a plain map, which Gson writes as a JSON object with one field
     * per entry.
     */
    @POST("getUserInfo")
    suspend fun getUserInfo(@Body body: Map<String, String>): BaseResponse<UserInfoResponse>

    @POST("setExtend")
    suspend fun setExtend(@Body request: SetExtendRequest): BaseResponse<Any>

    @POST("logout")
    suspend fun logout(@Body body: Map<String, String>): BaseResponse<Any>
}

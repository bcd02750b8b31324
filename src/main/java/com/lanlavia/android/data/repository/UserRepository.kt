/*
 * Wraps the user account calls of UserApiService as suspend functions that run on Dispatchers.IO
 * and report outcomes as Kotlin Result values instead of throwing. Each call builds a request
 * object or a token map and sends it, and a response code of 0 counts as success. Any other code
 * becomes a failure carrying the server's msg, and any thrown exception is caught, logged and
 * returned as a failure. The token produced by login is what the later token-based calls send, and
 * uploadBackup writes the same CloudBackup field that getUserInfoWithBackup reads back.
 */
package com.lanlavia.android.data.repository

import android.util.Log
import com.lanlavia.android.data.api.UserApiService
import com.lanlavia.android.data.api.UserRetrofitClient
import com.lanlavia.android.data.model.InitResponse
import com.lanlavia.android.data.model.LoginRequest
import com.lanlavia.android.data.model.RegisterRequest
import com.lanlavia.android.data.model.SendCodeRequest
import com.lanlavia.android.data.model.SetExtendRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserRepository {
    private val api: UserApiService = UserRetrofitClient.apiService
    
    /**
     * There is no code check here, so any response that parses counts as success and server-side
     * errors show up only inside the returned InitResponse.
     */
    suspend fun initialize(): Result<InitResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.initialize()
            Log.d("UserRepository", "初始化成功: $response")
            Result.success(response)
        } catch (e: Exception) {
            Log.e("UserRepository", "初始化失败", e)
            Result.failure(e)
        }
    }
    
    suspend fun sendVerifyCode(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The second field is a fixed literal, so every code requested through this method
            // carries the same purpose value whatever the caller wants.
            val request = SendCodeRequest(email, "reg")
            val response = api.sendVerifyCode(request)
            if (response.code == 0) {
                Log.d("UserRepository", "验证码发送成功")
                Result.success(response.msg)
            } else {
                Log.e("UserRepository", "验证码发送失败: ${response.msg}")
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "验证码发送异常", e)
            Result.failure(e)
        }
    }
    
    suspend fun register(email: String, password: String, udid: String, code: String): Result<String> = 
        withContext(Dispatchers.IO) {
        try {
            val request = RegisterRequest(email, password, udid, code)
            val response = api.register(request)
            if (response.code == 0) {
                Log.d("UserRepository", "注册成功: ${response.msg}")
                Result.success(response.msg)
            } else {
                Log.e("UserRepository", "注册失败: ${response.msg}")
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "注册异常", e)
            Result.failure(e)
        }
    }
    
    suspend fun login(email: String, password: String, udid: String): Result<Pair<String, String>> = 
        withContext(Dispatchers.IO) {
        try {
            val request = LoginRequest(email, password, udid)
            val response = api.login(request)
            // A code of 0 with a null data body is still a failure, because the token cannot be
            // read without it.
            if (response.code == 0 && response.data != null) {
                val token = response.data.token
                // Falls back to the email the caller passed in when the server omits info or its
                // email, so the second value of the pair is never null.
                val userEmail = response.data.info?.email ?: email
                Log.d("UserRepository", "登录成功: email=$userEmail")
                // 同时返回token和邮箱
                Result.success(token to userEmail)
            } else {
                Log.e("UserRepository", "登录失败: ${response.msg}")
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "登录异常", e)
            Result.failure(e)
        }
    }
    
    /**
     * Returns the input token unchanged as the first element, so callers get the token, the email
     * and the backup together in one Triple.
     */
    suspend fun getUserInfoWithBackup(token: String): Result<Triple<String, String, String?>> = 
        withContext(Dispatchers.IO) {
        try {
            val body = mapOf("token" to token)
            val response = api.getUserInfo(body)
            if (response.code == 0 && response.data != null) {
                // A missing info or email gives an empty string instead of a failure.
                val email = response.data.info?.email ?: ""
                // Null means the account has no CloudBackup entry, and the call still succeeds.
                val cloudBackup = response.data.extend?.CloudBackup
                Log.d("UserRepository", "获取用户信息成功: email=$email, hasBackup=${cloudBackup != null}")
                Result.success(Triple(token, email, cloudBackup))
            } else {
                Log.e("UserRepository", "获取用户信息失败: ${response.msg}")
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "获取用户信息异常", e)
            Result.failure(e)
        }
    }
    
    suspend fun uploadBackup(token: String, encodedBackup: String): Result<String> = 
        withContext(Dispatchers.IO) {
        try {
            // Stores the payload under the CloudBackup extend key, the key getUserInfoWithBackup
            // reads, so an upload followed by a fetch returns this string.
            val request = SetExtendRequest(token, "CloudBackup", encodedBackup)
            val response = api.setExtend(request)
            if (response.code == 0) {
                Log.d("UserRepository", "上传云端备份成功")
                // Success returns a fixed message, not the server's msg.
                Result.success("备份成功")
            } else {
                Log.e("UserRepository", "上传云端备份失败: ${response.msg}")
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "上传云端备份异常", e)
            Result.failure(e)
        }
    }
    
    suspend fun logout(token: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val body = mapOf("token" to token)
            // This class holds no token, so nothing local changes on either outcome.
            val response = api.logout(body)
            if (response.code == 0) {
                Log.d("UserRepository", "登出成功")
                Result.success(response.msg)
            } else {
                Log.e("UserRepository", "登出失败: ${response.msg}")
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "登出异常", e)
            Result.failure(e)
        }
    }
}

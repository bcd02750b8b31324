/*
 * Runs keyword searches against the shared MusicApiService, either for one named source or
 * aggregated across sources. Both calls run on the IO dispatcher and map the response envelope to
 * a Result the same way. Success with data.results needs both code 200 and non-null data. Any
 * other response becomes a failure carrying the response message, and thrown exceptions become
 * failures too.
 */
package com.lanlavia.android.data.repository

import com.lanlavia.android.data.api.MusicApiService
import com.lanlavia.android.data.api.RetrofitClient
import com.lanlavia.android.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MusicRepository {
    /**
     * This takes the service instance held by RetrofitClient instead of building its own.
     */
    private val apiService: MusicApiService = RetrofitClient.musicApiService

    /**
     * 单源搜索
     */
    suspend fun search(
        source: String,
        keyword: String,
        limit: Int = 20,
        page: Int = 1
    ): Result<List<Song>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.search(
                source = source,
                keyword = keyword,
                limit = limit,
                page = page
            )

            // Both checks must pass: code 200 with null data still fails, using response.message.
            if (response.code == 200 && response.data != null) {
                Result.success(response.data.results)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 聚合搜索
     */
    suspend fun aggregateSearch(
        keyword: String,
        limit: Int = 20,
        page: Int = 1
    ): Result<List<Song>> = withContext(Dispatchers.IO) {
        try {
            // Unlike search, no source is passed, and limit and page default to 20 and 1.
            val response = apiService.aggregateSearch(
                keyword = keyword,
                limit = limit,
                page = page
            )

            if (response.code == 200 && response.data != null) {
                Result.success(response.data.results)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

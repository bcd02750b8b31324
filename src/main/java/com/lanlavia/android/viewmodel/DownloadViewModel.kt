/*
 * Exposes a DownloadRepository's download lists and per-key download states to the UI, and runs
 * start and delete requests in viewModelScope. Each request's Result becomes a text message in
 * either the error or the success StateFlow. The UI shows that message and then calls the matching
 * clear method. The nested Factory supplies the Context that the repository needs.
 */
package com.lanlavia.android.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.lanlavia.android.data.database.entity.DownloadEntity
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.repository.DownloadRepository
import com.lanlavia.android.download.DownloadManager

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DownloadViewModel(
    context: Context
) : ViewModel() {

    /**
     * Built once per ViewModel from the Context that Factory passes in, so every flow below comes
     * from this single repository.
     */
    private val repository = DownloadRepository(context)
    
    // 公开的状态流
    val allDownloads: Flow<List<DownloadEntity>> = repository.allDownloads
    val activeDownloads: Flow<List<DownloadEntity>> = repository.activeDownloads
    val completedDownloads: Flow<List<DownloadEntity>> = repository.completedDownloads
    val downloadStates: StateFlow<Map<String, DownloadManager.DownloadState>> = repository.downloadStates
    
    // 错误消息
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    // 成功消息
    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()
    
    /**
     * 开始下载歌曲
     */
    fun startDownload(song: Song, quality: AudioQuality) {
        // Launching lets the caller return at once, and the coroutine is cancelled when the
        // ViewModel is cleared, so a late result may never set a message.
        viewModelScope.launch {
            val result = repository.startDownload(song, quality)
            result.onSuccess {
                // A StateFlow holds one value and skips equal ones, so starting the same song
                // twice without clearSuccessMessage in between emits the text only once.
                _successMessage.value = "开始下载：${song.name}"
            }.onFailure {
                _errorMessage.value = "下载失败：${it.message}"
            }
        }
    }
    
    /**
     * 检查歌曲是否已下载
     */
    suspend fun isDownloaded(songId: String): Boolean {
        return repository.isDownloaded(songId)
    }
    
    /**
     * 获取下载记录
     */
    suspend fun getDownloadBySongId(songId: String): DownloadEntity? = repository.getDownloadBySongId(songId)
    
    /**
     * 删除下载
     */
    fun deleteDownload(songId: String) {
        viewModelScope.launch {
            val result = repository.deleteDownload(songId)
            result.onSuccess {
                _successMessage.value = "删除成功"
            }.onFailure {
                _errorMessage.value = "删除失败：${it.message}"
            }
        }
    }
    
    /**
     * 清除错误消息
     */
    fun clearErrorMessage() {
        // Resetting to null lets an identical error text emit again the next time it is set.
        _errorMessage.value = null
    }
    
    /**
     * 清除成功消息
     */
    fun clearSuccessMessage() {
        _successMessage.value = null
    }

    /**
     * 供 viewModel() 创建带 Context 的 DownloadViewModel
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create returns a DownloadViewModel whatever modelClass is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DownloadViewModel(context) as T
    }
}

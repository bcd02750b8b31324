/*
 * Exposes the stored playlists to the UI as StateFlows and turns user actions into repository
 * calls, most of them launched in viewModelScope. All playlists come from one shared flow, the
 * open playlist from a collector started by loadPlaylist, and the favorites playlist ID from a
 * coroutine started at construction. Failures are caught and written as text to errorMessage,
 * which stays set until clearError or a later success clears it. The favorites methods need
 * favoritePlaylistId to be set first, so calls made before the init coroutine finishes report an
 * error or return false or 0.
 */
package com.lanlavia.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.model.PlaylistWithSongs
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.repository.PlaylistRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PlaylistViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getDatabase(application)
    private val repository = PlaylistRepository(
        database.playlistDao(),
        application.applicationContext
    )

    // 所有歌单
    val playlists: StateFlow<List<PlaylistWithSongs>> = repository.getAllPlaylists()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 当前歌单详情
    private val _currentPlaylist = MutableStateFlow<PlaylistWithSongs?>(null)
    val currentPlaylist: StateFlow<PlaylistWithSongs?> = _currentPlaylist.asStateFlow()
    // The collector that loadPlaylist keeps running for the current playlist
    private var loadJob: Job? = null

    // 错误信息
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // 收藏歌单ID
    private val _favoritePlaylistId = MutableStateFlow<Long?>(null)
    val favoritePlaylistId: StateFlow<Long?> = _favoritePlaylistId.asStateFlow()

    /**
     * The favorites ID is fetched asynchronously, so favoritePlaylistId is still null right after
     * construction.
     */
    init {
        // 初始化收藏歌单
        initializeFavoritePlaylist()
    }

    /**
     * Publishes the ID from ensureFavoritePlaylist. On failure the old value stays (null on the
     * first run) and only the error text changes.
     */
    private fun initializeFavoritePlaylist() {
        viewModelScope.launch {
            try {
                val favoriteId = repository.ensureFavoritePlaylist()
                _favoritePlaylistId.value = favoriteId
            } catch (e: Exception) {
                _errorMessage.value = "初始化收藏歌单失败: ${e.message}"
            }
        }
    }

    // 创建歌单
    fun createPlaylist(name: String, description: String = "") {
        // The blank check runs on the caller's thread before any coroutine starts, so a name like
        // " " is rejected with no database call.
        if (name.isBlank()) {
            _errorMessage.value = "歌单名称不能为空"
            return
        }
        
        viewModelScope.launch {
            try {
                // The returned playlist ID is discarded here. Use createPlaylistWithSongsSync when
                // the caller needs it.
                repository.createPlaylist(name, description)
            } catch (e: Exception) {
                _errorMessage.value = "创建歌单失败: ${e.message}"
            }
        }
    }
    
    // 创建歌单并添加歌曲
    fun createPlaylistWithSongs(name: String, description: String = "", songs: List<Song>) {
        if (name.isBlank()) {
            _errorMessage.value = "歌单名称不能为空"
            return
        }
        
        // Creation and song insertion share one try, so a failure in either step sets the same
        // "create failed" message.
        viewModelScope.launch {
            try {
                // 创建歌单
                val playlistId = repository.createPlaylist(name, description)
                // 批量添加歌曲
                repository.addSongsToPlaylist(playlistId, songs)
            } catch (e: Exception) {
                _errorMessage.value = "创建歌单失败: ${e.message}"
            }
        }
    }
    
    // 创建歌单并添加歌曲（同步版本，返回新歌单ID，失败时返回null）
    suspend fun createPlaylistWithSongsSync(name: String, description: String = "", songs: List<Song>): Long? {
        if (name.isBlank()) {
            _errorMessage.value = "歌单名称不能为空"
            return null
        }
        
        // Runs in the caller's coroutine. It returns null for a blank name or any exception, with
        // errorMessage set in both cases.
        return try {
            // 创建歌单
            val playlistId = repository.createPlaylist(name, description)
            // 批量添加歌曲
            repository.addSongsToPlaylist(playlistId, songs)
            playlistId
        } catch (e: Exception) {
            _errorMessage.value = "创建歌单失败: ${e.message}"
            null
        }
    }

    // 更新歌单
    fun updatePlaylist(playlistId: Long, name: String, description: String) {
        viewModelScope.launch {
            try {
                repository.updatePlaylist(playlistId, name, description)
            } catch (e: Exception) {
                _errorMessage.value = "更新歌单失败: ${e.message}"
            }
        }
    }

    // 删除歌单
    fun deletePlaylist(playlistId: Long) {
        viewModelScope.launch {
            try {
                repository.deletePlaylist(playlistId)
            } catch (e: Exception) {
                _errorMessage.value = "删除歌单失败: ${e.message}"
            }
        }
    }

    // 添加歌曲到歌单
    fun addSongToPlaylist(playlistId: Long, song: Song) {
        viewModelScope.launch {
            try {
                // A false result means the song is already in the playlist. A true result clears
                // any earlier error.
                val success = repository.addSongToPlaylist(playlistId, song)
                if (!success) {
                    _errorMessage.value = "歌曲已存在于歌单中"
                } else {
                    _errorMessage.value = null
                }
            } catch (e: Exception) {
                _errorMessage.value = "添加失败: ${e.message}"
            }
        }
    }

    // 从歌单移除歌曲
    fun removeSongFromPlaylist(playlistId: Long, songId: String) {
        viewModelScope.launch {
            try {
                repository.removeSongFromPlaylist(playlistId, songId)
            } catch (e: Exception) {
                _errorMessage.value = "移除失败: ${e.message}"
            }
        }
    }

    // 加载歌单详情
    fun loadPlaylist(playlistId: Long) {
        // Cancels the previous collector so only one playlist writes to _currentPlaylist. For
        // example, after loadPlaylist(1) and then loadPlaylist(2), only playlist 2's emissions
        // arrive. The old value stays visible until the new flow first emits.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The collector keeps running until the next load or until viewModelScope is cancelled,
            // so currentPlaylist follows later database changes to this playlist.
            repository.getPlaylistById(playlistId).collect { playlist ->
                _currentPlaylist.value = playlist
            }
        }
    }

    // 添加到收藏（映射到收藏歌单）
    fun addToFavorites(song: Song) {
        // The ID is read at call time. While it is null, nothing is launched and only the error
        // text is set.
        val favoriteId = _favoritePlaylistId.value
        if (favoriteId != null) {
            addSongToPlaylist(favoriteId, song)
        } else {
            _errorMessage.value = "收藏歌单未初始化"
        }
    }

    // 从收藏移除（映射到收藏歌单）
    fun removeFromFavorites(songId: String) {
        val favoriteId = _favoritePlaylistId.value
        if (favoriteId != null) {
            removeSongFromPlaylist(favoriteId, songId)
        } else {
            _errorMessage.value = "收藏歌单未初始化"
        }
    }

    // 检查歌曲是否在收藏中
    suspend fun isSongInFavorites(songId: String): Boolean {
        val favoriteId = _favoritePlaylistId.value
        // Returns false without querying the repository while the favorites ID is unknown.
        return favoriteId?.let { 
            repository.isSongInPlaylist(it, songId) 
        } ?: false
    }

    // 批量添加到收藏（同步，返回添加的歌曲数）
    suspend fun addSongsToFavoritesSync(songs: List<Song>): Int {
        val favoriteId = _favoritePlaylistId.value
        // A missing favorites ID returns 0 without setting errorMessage, unlike addToFavorites.
        if (favoriteId == null) {
            return 0
        }
        return try {
            repository.addSongsToPlaylist(favoriteId, songs)
            // Reports the size of the input list, not a count returned by the repository. A list
            // of three songs gives 3 whenever no exception is thrown.
            songs.size
        } catch (e: Exception) {
            _errorMessage.value = "添加到收藏失败: ${e.message}"
            0
        }
    }
    
    // 获取当前收藏歌单ID（同步方法）
    fun getFavoritePlaylistIdValue(): Long? = _favoritePlaylistId.value
    
    // 清除错误信息
    fun clearError() {
        _errorMessage.value = null
    }
    
    // 从网易云更新歌单
    fun updatePlaylistFromNetease(playlistId: Long, neteaseUrl: String, songs: List<Song>, overwrite: Boolean) {
        viewModelScope.launch {
            try {
                repository.updatePlaylistFromNetease(playlistId, neteaseUrl, songs, overwrite)
                // Clears any earlier error once the update succeeds.
                _errorMessage.value = null
            } catch (e: Exception) {
                _errorMessage.value = "更新歌单失败: ${e.message}"
            }
        }
    }
    
    // 导入歌曲到已存在的歌单（支持覆盖/追加）
    fun importSongsToExistingPlaylist(playlistId: Long, songs: List<Song>, overwrite: Boolean) {
        viewModelScope.launch {
            try {
                if (overwrite) {
                    // 覆盖模式（保留歌单已存的链接）
                    val url = repository.getPlaylistById(playlistId).first()?.playlist?.neteasePlaylistUrl
                    repository.updatePlaylistFromNetease(playlistId, url.orEmpty(), songs, true)
                } else {
                    // 追加模式：直接添加歌曲
                    repository.addSongsToPlaylist(playlistId, songs)
                }
                _errorMessage.value = null
            } catch (e: Exception) {
                _errorMessage.value = "导入失败: ${e.message}"
            }
        }
    }
    
    // 修复历史数据
    suspend fun fixLegacyData(): Pair<Int, Int> {
        // Exceptions are not caught here, so they reach the caller. The same holds for
        // clearAllPlaylistData.
        return repository.fixLegacyData()
    }
    
    // 清理所有歌单数据
    suspend fun clearAllPlaylistData() {
        repository.clearAllPlaylistData()
    }
    
    // 重新初始化收藏歌单
    fun reinitializeFavoritePlaylist() {
        // Starts another init coroutine without cancelling any earlier one, so whichever finishes
        // last sets favoritePlaylistId.
        initializeFavoritePlaylist()
    }
}

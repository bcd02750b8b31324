/*
 * Holds the search screen's state as Compose state objects, each exposed read-only over a private
 * mutable copy. At startup it loads the saved search mode and source once. Switching the source or
 * mode changes state right away and saves it in the background. search trims the query, adds it to
 * history, and then runs either the aggregate search or the single-source search. It turns the
 * Result into a results list and an error message. History comes from the preferences flow, shared
 * while collected and kept for 5 seconds after the last collector leaves.
 */
package com.lanlavia.android.viewmodel

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavia.android.data.model.MusicSource
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.SearchPreferences
import com.lanlavia.android.data.repository.MusicRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MusicRepository()
    private val searchPreferences = SearchPreferences(application.applicationContext)

    private val _searchQuery = mutableStateOf("")
    val searchQuery: State<String> = _searchQuery

    private val _searchResults = mutableStateOf<List<Song>>(emptyList())
    val searchResults: State<List<Song>> = _searchResults

    private val _isLoading = mutableStateOf(false)
    val isLoading: State<Boolean> = _isLoading

    private val _errorMessage = mutableStateOf<String?>(null)
    val errorMessage: State<String?> = _errorMessage

    private val _currentSource = mutableStateOf(MusicSource.NETEASE)
    val currentSource: State<MusicSource> = _currentSource

    private val _useAggregateSearch = mutableStateOf(true)
    val useAggregateSearch: State<Boolean> = _useAggregateSearch

    // 搜索历史
    val searchHistory: StateFlow<List<String>> = searchPreferences.searchHistory
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        // 加载保存的偏好设置
        viewModelScope.launch {
            // Only the first stored value of each preference is read, once, so later changes to
            // the stored values don't reach this state.
            _useAggregateSearch.value = searchPreferences.useAggregateSearch.first()
            _currentSource.value = searchPreferences.currentSource.first()
        }
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun switchSource(source: MusicSource) {
        _currentSource.value = source
        viewModelScope.launch {
            searchPreferences.setCurrentSource(source)
        }
    }

    fun toggleSearchMode() {
        _useAggregateSearch.value = !_useAggregateSearch.value
        viewModelScope.launch {
            // The value is read when the coroutine runs, which is the already flipped value.
            searchPreferences.setUseAggregateSearch(_useAggregateSearch.value)
        }
    }

    fun search() {
        // The trimmed text is used for both history and the request, e.g. "  abc " becomes "abc".
        // Input made only of whitespace sets the prompt and sends no request.
        val query = _searchQuery.value.trim()
        if (query.isEmpty()) {
            _errorMessage.value = "请输入搜索关键词"
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            // 保存搜索历史
            searchPreferences.addSearchHistory(query)

            // The mode and source are read at request time, so a toggle made before pressing
            // search applies to this search.
            val result = if (_useAggregateSearch.value) {
                repository.aggregateSearch(query)
            } else {
                repository.search(_currentSource.value.sourceName, query)
            }

            result
                .onSuccess { songs ->
                    _searchResults.value = songs
                    // An empty success still replaces earlier results with an empty list and also
                    // sets the not-found message.
                    if (songs.isEmpty()) {
                        _errorMessage.value = "未找到相关歌曲"
                    }
                }
                .onFailure { exception ->
                    _errorMessage.value = exception.message ?: "搜索失败"
                    _searchResults.value = emptyList()
                }

            // The loading flag is reset after either branch.
            _isLoading.value = false
        }
    }

    fun clearResults() {
        // History and the loading flag are left untouched.
        _searchResults.value = emptyList()
        _searchQuery.value = ""
        _errorMessage.value = null
    }

    fun removeSearchHistory(query: String) {
        viewModelScope.launch {
            searchPreferences.removeSearchHistory(query)
        }
    }

    fun clearSearchHistory() {
        viewModelScope.launch {
            searchPreferences.clearSearchHistory()
        }
    }
}

/*
 * An import's outcome is either a parsed playlist with its songs and counts, or an error message.
 */
package com.lanlavia.android.data.repository

import com.lanlavia.android.data.model.Song

sealed class ImportResult {
    data class Success(
        val playlistName: String,
        val playlistDescription: String,
        val songs: List<Song>,
        val stats: ImportStats
    ) : ImportResult()
    
    data class Error(val message: String) : ImportResult()
}

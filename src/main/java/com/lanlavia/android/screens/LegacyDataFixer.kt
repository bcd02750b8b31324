/*
 * Repairs legacy records in two stores, playlists through the view model and downloads through a
 * newly built DownloadRepository, then shows one combined toast. Each fixLegacyData call returns a
 * fixed and failed pair, and the two pairs are summed.
 */
package com.lanlavia.android.screens

import android.content.Context
import android.widget.Toast
import com.lanlavia.android.data.repository.DownloadRepository
import com.lanlavia.android.viewmodel.PlaylistViewModel
import kotlinx.coroutines.CoroutineScope

class LegacyDataFixer(
    private val context: Context,
    private val playlistViewModel: PlaylistViewModel
) {
    suspend operator fun CoroutineScope.invoke() {
        try {
            Toast.makeText(context, "正在修复数据...", Toast.LENGTH_SHORT).show()
            val (playlistsFixed, playlistsFailed) = playlistViewModel.fixLegacyData()
            // Runs only after the playlist pass returns, and an exception in either pass skips the
            // summary toast.
            val (downloadsFixed, downloadsFailed) = DownloadRepository(context).fixLegacyData()
            val totalFixed = playlistsFixed + downloadsFixed
            val totalFailed = playlistsFailed + downloadsFailed
            // For example, 3 playlists plus 2 downloads fixed with 1 failure reports 5 fixed and 1
            // failed, but zero fixed shows the nothing-to-fix message even if some failed.
            val message = when {
                totalFixed > 0 -> "修复完成！已修复 $totalFixed 条数据" +
                        if (totalFailed > 0) "，失败 $totalFailed 条" else ""

                else -> "没有需要修复的数据"
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, "修复失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}

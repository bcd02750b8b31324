/*
 * Builds the data-management block of the profile screen as one expandable group of settings rows,
 * each wired to an action through the state and services given to the constructor. A tap does one
 * of three things: it sets the shared showStorageDialog flag, navigates through the NavController,
 * or launches a coroutine on the supplied scope that runs a fixer, uploader or restore routine.
 * The two cloud rows are composed only while both the login flag and the token state allow it, so
 * they follow those states as they change.
 */
package com.lanlavia.android.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavia.android.data.repository.UserRepository
import com.lanlavia.android.navigation.NavRoutes
import com.lanlavia.android.viewmodel.PlaylistViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Holds the data-management section's state and callbacks for the profile list item. */
class ProfileDataSection(
    private val navController: NavController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val playlistViewModel: PlaylistViewModel,
    private val userRepository: UserRepository,
    private val showStorageDialog: MutableState<Boolean>,
    private val isLoggedIn: MutableState<Boolean>,
    private val currentToken: MutableState<String?>
) {
    /**
     * Callers invoke the instance like a function from a lazy list item, and all of its content
     * comes from the constructor's state and services.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ExpandableSection(title = "数据管理", icon = Icons.Default.Folder) {
                    Column {
                        // This row only sets the flag to true; closing the dialog and resetting
                        // the flag are left to whatever reads showStorageDialog.
                        SettingsItem(
                            icon = Icons.Default.Storage,
                            title = "存储管理",
                            subtitle = "缓存设置、清理缓存",
                            onClick = { showStorageDialog.value = true }
                        )
                        // Each divider is emitted just before the row it separates, so no divider
                        // trails the last visible row.
                        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                        SettingsItem(
                            icon = Icons.Default.Download,
                            title = "下载管理",
                            subtitle = "查看下载任务和已下载歌曲",
                            onClick = { navController.navigate(NavRoutes.Downloads.route) }
                        )
                        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                        // The fixer runs in a coroutine on the given scope, so the click handler
                        // returns at once, and each tap starts a separate run.
                        SettingsItem(
                            icon = Icons.Default.Build,
                            title = "修复数据",
                            subtitle = "修复旧版本数据兼容性问题",
                            onClick = {
                                scope.launch { with(LegacyDataFixer(context, playlistViewModel)) { invoke() } }
                            }
                        )
                        // Cloud backup and restore need a signed-in user with a token
                        if (isLoggedIn.value && currentToken.value != null) {
                            // This divider sits inside the condition, so it disappears together
                            // with the cloud rows when the user is signed out or has no token.
                            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                            SettingsItem(
                                icon = Icons.Default.CloudUpload,
                                title = "云端备份",
                                subtitle = "备份歌单到云端",
                                onClick = {
                                    scope.launch {
                                        // currentToken is passed as the state holder rather than
                                        // its string, so the uploader can read whatever value the
                                        // holder has when it runs.
                                        with(BackupUploader(context, playlistViewModel, userRepository, currentToken)) { invoke() }
                                    }
                                }
                            )
                            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                            SettingsItem(
                                icon = Icons.Default.CloudDownload,
                                title = "云端恢复",
                                subtitle = "从云端恢复歌单（覆盖本地数据）",
                                onClick = {
                                    scope.launch {
                                        // Restore uses the same scope and token holder as backup,
                                        // but it is called as a plain function instead of being
                                        // wrapped in an invokable class.
                                        restoreCloudBackup(context, userRepository, currentToken, playlistViewModel)
                                    }
                                }
                            )
                        }
                    }
                }
    }
}

package com.lanlavia.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavia.android.components.StorageManagementDialog
import com.lanlavia.android.data.preferences.AudioFocusPreferences
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.preferences.AudioQualityPreferences
import com.lanlavia.android.data.preferences.FadePreferences
import com.lanlavia.android.data.preferences.LyricsPreferences
import com.lanlavia.android.data.preferences.PlaylistPreferences
import com.lanlavia.android.data.preferences.SongAddPosition
import com.lanlavia.android.data.preferences.ThemeMode
import com.lanlavia.android.data.preferences.ThemePreferences
import com.lanlavia.android.data.preferences.UserPreferences
import com.lanlavia.android.data.repository.UserRepository
import com.lanlavia.android.viewmodel.PlaylistViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 我的页面：账号、统计、各项设置、数据管理和关于
 */
@Composable
fun ProfileScreen(navController: NavController) {
    val context = LocalContext.current
    // 各项操作完成后要弹 Toast，协程固定在主线程恢复
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val playlistViewModel: PlaylistViewModel = viewModel()
    val playlists by playlistViewModel.playlists.collectAsState()
    val favoritePlaylistId by playlistViewModel.favoritePlaylistId.collectAsState()

    val userRepository = remember { UserRepository() }
    val userPreferences = remember { UserPreferences(context) }
    val fadePreferences = remember { FadePreferences(context) }
    val audioFocusPreferences = remember { AudioFocusPreferences(context) }
    val audioQualityPreferences = remember { AudioQualityPreferences(context) }
    val themePreferences = remember { ThemePreferences(context) }
    val lyricsPreferences = remember { LyricsPreferences(context) }
    val playlistPreferences = remember { PlaylistPreferences(context) }

    val fadeEnabled = fadePreferences.fadeEnabled.collectAsState(initial = true)
    val audioFocusEnabled = audioFocusPreferences.audioFocusEnabled.collectAsState(initial = true)
    val audioQuality = audioQualityPreferences.audioQuality.collectAsState(initial = AudioQuality.Q320K)
    val themeMode = themePreferences.themeMode.collectAsState(initial = ThemeMode.SYSTEM)
    val lyricsBlurEnabled = lyricsPreferences.blurEnabled.collectAsState(initial = true)
    val songAddPosition = playlistPreferences.songAddPosition.collectAsState(initial = SongAddPosition.TOP)

    // 登录状态
    val isLoggedIn = remember { mutableStateOf(false) }
    val currentEmail = remember { mutableStateOf("") }
    val currentToken = remember { mutableStateOf<String?>(null) }

    // 对话框
    val showLoginDialog = remember { mutableStateOf(false) }
    val showStorageDialog = remember { mutableStateOf(false) }
    val showAudioQualityDialog = remember { mutableStateOf(false) }
    val showAppearanceDialog = remember { mutableStateOf(false) }

    // 恢复已保存的登录信息，登录成功后保存的信息也从这里进入状态
    LaunchedEffect(Unit) {
        launch { userPreferences.token.collect(TokenFlowCollector(currentToken, isLoggedIn)) }
        userPreferences.email.collect(EmailFlowCollector(currentEmail))
    }

    val totalSongs = playlists.sumOf { it.songs.size }
    val favoriteSongs = playlists.find { it.playlist.id == favoritePlaylistId }?.songs?.size ?: 0

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            UserInfoItemContent(
                scope, userRepository, userPreferences, context,
                isLoggedIn, currentEmail, showLoginDialog, currentToken
            )(this)
        }
        item { StatsItemContent(playlists.size, totalSongs, favoriteSongs)(this) }
        item {
            ProfileScreenPlaybackItem(
                scope, fadePreferences, fadeEnabled, audioFocusPreferences, audioFocusEnabled,
                audioQuality, showAudioQualityDialog
            ).Content(this)
        }
        item { AppearanceSection(scope, lyricsPreferences, lyricsBlurEnabled, themeMode, showAppearanceDialog) }
        item { with(PlaylistSettingsItem(scope, songAddPosition, playlistPreferences)) { Content() } }
        item {
            ProfileDataSection(
                navController, scope, context, playlistViewModel, userRepository,
                showStorageDialog, isLoggedIn, currentToken
            )(this)
        }
        item { AboutSectionItem(navController, context)(this) }
    }

    if (showLoginDialog.value) {
        LoginDialog(userRepository, userPreferences, onDismiss = { showLoginDialog.value = false })
    }
    if (showStorageDialog.value) {
        StorageManagementDialog(onDismiss = { showStorageDialog.value = false })
    }
    if (showAudioQualityDialog.value) {
        ChoiceDialog(
            title = "音质设置",
            options = AudioQuality.entries.map { it to it.label },
            selected = audioQuality.value,
            onSelect = { scope.launch { applyAudioQuality(audioQualityPreferences, it) } },
            onDismiss = { showAudioQualityDialog.value = false }
        )
    }
    if (showAppearanceDialog.value) {
        ChoiceDialog(
            title = "外观主题",
            options = listOf(
                ThemeMode.LIGHT to "浅色模式",
                ThemeMode.DARK to "深色模式",
                ThemeMode.SYSTEM to "跟随系统"
            ),
            selected = themeMode.value,
            onSelect = { scope.launch { applyThemeMode(themePreferences, it) } },
            onDismiss = { showAppearanceDialog.value = false }
        )
    }
}

/**
 * 单选对话框（音质、主题），选中后立即应用并关闭
 */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                options.forEach { (value, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onSelect(value)
                                onDismiss()
                            }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = value == selected, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

/**
 * 可展开/收起的设置分组
 */
@Composable
fun ExpandableSection(
    title: String,
    icon: ImageVector?,
    content: @Composable () -> Unit
) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(16.dp))
            }
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "收起" else "展开"
            )
        }
        if (expanded) {
            content()
        }
    }
}

/**
 * 设置项：图标、标题、说明，整行可点击
 */
@Composable
fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Icon(
            Icons.Default.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * 统计卡片：歌单数、歌曲数、收藏数
 */
@Composable
fun StatsCard(totalPlaylists: Int, totalSongs: Int, favoriteSongs: Int) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            listOf("歌单" to totalPlaylists, "歌曲" to totalSongs, "收藏" to favoriteSongs).forEach { (label, count) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = count.toString(),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(label, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * 用户信息卡片：未登录时提供登录入口，已登录时显示邮箱和退出按钮
 */
@Composable
fun UserInfoCard(
    isLoggedIn: Boolean,
    email: String,
    onLogin: () -> Unit,
    onLogout: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.AccountCircle,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isLoggedIn) email else "未登录",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (isLoggedIn) "已登录" else "登录后可使用云端备份",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (isLoggedIn) {
                TextButton(onClick = onLogout) { Text("退出登录") }
            } else {
                Button(onClick = onLogin) { Text("登录/注册") }
            }
        }
    }
}

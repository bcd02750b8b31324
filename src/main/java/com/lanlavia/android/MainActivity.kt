/*
 * Starts the app and draws its Compose UI, then checks once per start for a newer version and an
 * unseen notice. onCreate turns on edge-to-edge drawing, sets up the RetrofitClient cache, asks
 * for notification permission and then calls setContent. The content reads the theme mode to
 * choose light or dark, and keeps four remembered states that control the update dialog and the
 * notice dialog. checkForUpdates calls UserRepository.initialize and reports through callbacks
 * that fill those states. When a notice is marked as viewed, its id is saved, and the next check
 * compares new notice ids against it.
 */
package com.lanlavia.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lanlavia.android.data.api.RetrofitClient
import com.lanlavia.android.data.model.NoticeInfo
import com.lanlavia.android.data.model.VersionInfo
import com.lanlavia.android.data.preferences.NoticePreferences
import com.lanlavia.android.data.preferences.ThemeMode
import com.lanlavia.android.data.preferences.ThemePreferences
import com.lanlavia.android.data.repository.UserRepository
import com.lanlavia.android.ui.theme.LanlaViaTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * LanlaVia Android 版本主入口
 */
class MainActivity : ComponentActivity() {
    
    /**
     * 通知权限请求启动器
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // The result is only logged, so the app behaves the same whether the permission is
            // granted or denied.
            Log.d("MainActivity", "通知权限已授予")
        } else {
            Log.d("MainActivity", "通知权限被拒绝")
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // The cache must be set up before setContent, because the update check started from the
        // content makes a network request.
        super.onCreate(savedInstanceState)
        
        // 启用沉浸式导航栏
        enableEdgeToEdge()
        
        // 初始化缓存
        RetrofitClient.initializeCache(this)
        
        // 请求通知权限
        requestNotificationPermission()
        
        setContent {
            // 获取当前主题模式
            val themePreferences = ThemePreferences(this@MainActivity)
            // Until the first stored value arrives, the mode is SYSTEM, so the first frame follows
            // the device setting.
            val themeMode by themePreferences.themeMode.collectAsState(initial = ThemeMode.SYSTEM)
            
            // 决定是否使用深色主题
            val isDarkTheme = when (themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                // isSystemInDarkTheme reads the current configuration, so in SYSTEM mode the theme
                // follows a system light or dark change.
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            
            // 更新状态
            val showUpdateDialog = remember { mutableStateOf(false) }
            // These values survive recomposition only; each time setContent builds the content
            // again, they start empty.
            val updateInfo = remember { mutableStateOf<VersionInfo?>(null) }
            val showNoticeDialog = remember { mutableStateOf(false) }
            val noticeInfo = remember { mutableStateOf<NoticeInfo?>(null) }
            
            // 检查更新
            LaunchedEffect(Unit) {
                // The effect key is Unit, so this runs once each time the content enters
                // composition. The work runs in lifecycleScope, so the effect returns at once.
                checkForUpdates(
                    onUpdateAvailable = { info ->
                        updateInfo.value = info
                        showUpdateDialog.value = true
                    },
                    onNoticeAvailable = { notice ->
                        noticeInfo.value = notice
                        showNoticeDialog.value = true
                    }
                )
            }
            
            // 应用主题
            LanlaViaTheme(darkTheme = isDarkTheme) {
                // 版本更新对话框
                if (showUpdateDialog.value && updateInfo.value != null) {
                    // The !! cannot fail, because the condition above has just checked that the
                    // value is not null. Dismissing clears only the flag.
                    VersionUpdateDialog(
                        versionInfo = updateInfo.value!!,
                        onDismiss = { showUpdateDialog.value = false }
                    )
                }
                
                // 公告对话框
                if (showNoticeDialog.value && noticeInfo.value != null) {
                    // Each callback changes its own state, so the notice and update dialogs can be
                    // shown together and closed independently.
                    NoticeDialog(
                        noticeInfo = noticeInfo.value!!,
                        onDismiss = { showNoticeDialog.value = false },
                        onViewed = {
                            // 记录已查看的公告ID
                            lifecycleScope.launch {
                                val noticePreferences = NoticePreferences(this@MainActivity)
                                // The id is read when the callback runs. The next check shows a
                                // notice only if its id is greater than this saved id.
                                noticePreferences.saveViewedNoticeId(noticeInfo.value!!.id)
                            }
                        }
                    )
                }
                
                // The scaffold is always drawn, and the dialogs above it appear only while their
                // flags are true.
                MainScaffold(
                    onExitApp = { finish() },
                    isDarkTheme = isDarkTheme
                )
            }
        }
    }
    
    /**
     * 请求通知权限（Android 13+）
     */
    private fun requestNotificationPermission() {
        // Android 13 (API 33) 及以上需要动态申请通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The user's answer goes to notificationPermissionLauncher. Below API 33, or when
            // permission is already granted, nothing is asked.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    
    /**
     * 检查版本更新和更新公告
     */
    private fun checkForUpdates(
        onUpdateAvailable: (VersionInfo) -> Unit,
        onNoticeAvailable: (NoticeInfo) -> Unit
    ) {
        // The coroutine is tied to the activity lifecycle and is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                val userRepository = UserRepository()
                val noticePreferences = NoticePreferences(this@MainActivity)
                // initialize returns a Result, so only one of onSuccess or onFailure below takes
                // effect.
                val result = userRepository.initialize()
                
                result.onSuccess { response ->
                    if (response.code == 0 && response.data != null) {
                        val data = response.data
                        
                        // 检查版本更新
                        val versionInfo = data.version
                        if (versionInfo != null) {
                            // The versions are compared only for inequality. For example, current
                            // "1.0" with latest "1.1" shows the dialog, and any mismatch at all
                            // counts as an update.
                            if (versionInfo.current != versionInfo.latest) {
                                // 有新版本，通知调用方
                                Log.d("MainActivity", "发现新版本: ${versionInfo.latest}")
                                onUpdateAvailable(versionInfo)
                            } else {
                                Log.d("MainActivity", "当前已是最新版本")
                            }
                        }
                        
                        // 检查更新公告
                        val noticeInfo = data.notice
                        if (noticeInfo != null) {
                            Log.d("MainActivity", "收到公告: ${noticeInfo.content}")
                            // 检查是否已经查看过这条公告
                            val lastViewedNoticeId = noticePreferences.lastViewedNoticeId.first()
                            // first() waits for the stored id. For example, with a saved id of 4,
                            // a notice with id 5 is shown and a notice with id 4 is skipped.
                            if (noticeInfo.id > lastViewedNoticeId) {
                                Log.d("MainActivity", "发现新公告，ID: ${noticeInfo.id}")
                                onNoticeAvailable(noticeInfo)
                            } else {
                                Log.d("MainActivity", "公告已查看过")
                            }
                        }
                    }
                }
                
                // On failure, nothing is shown to the user and neither dialog opens.
                result.onFailure { error ->
                    Log.e("MainActivity", "初始化失败: ${error.message}")
                }
            } catch (e: Exception) {
                // This catches exceptions thrown outside the Result, such as one from reading the
                // preferences.
                Log.e("MainActivity", "检查更新失败", e)
            }
        }
    }
}

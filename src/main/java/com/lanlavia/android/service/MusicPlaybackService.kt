/*
 * Runs a foreground media-playback service that keeps one notification showing the current song
 * and three transport buttons. onCreate creates the channel and starts the foreground with a
 * placeholder notification. It then collects MusicPlayer's current song and playing flag and
 * re-posts the notification under the same id on each change. The buttons are PendingIntents back
 * to this service, and onStartCommand turns their actions into MusicPlayer calls. The coroutine
 * scope lives from onCreate to onDestroy and runs on the main thread.
 */
package com.lanlavia.android.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.lanlavia.android.MainActivity
import com.lanlavia.android.R
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.player.MusicPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 前台播放服务：通知栏显示当前歌曲（歌名、歌手、封面），提供上一首 / 播放暂停 / 下一首按钮，
 * 并跟随 MusicPlayer 的状态更新
 */
class MusicPlaybackService : Service() {

    companion object {
        const val ACTION_PREVIOUS = "com.lanlavia.android.action.PREVIOUS"
        const val ACTION_PLAY_PAUSE = "com.lanlavia.android.action.PLAY_PAUSE"
        const val ACTION_NEXT = "com.lanlavia.android.action.NEXT"
        private const val CHANNEL_ID = "music_playback"
        /**
         * startForeground and every later notify share this id, so updates replace the foreground
         * notification rather than adding a second one.
         */
        private const val NOTIFICATION_ID = 1
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope. Dispatchers.Main puts
     * collection and notify on the main thread, while the image load suspends instead of blocking
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val notificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26. Below that, the channel step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }
        // This placeholder has no song, so it shows the app name and an empty artist with the
        // button shown as play. It is posted before any state arrives from MusicPlayer.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(null, false, null),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
        scope.launch {
            // 封面只在换歌时加载一次
            var coverSong: Song? = null
            var cover: Bitmap? = null
            // combine emits once both flows have a value and again whenever either changes. A
            // play/pause toggle therefore rebuilds the notification but reuses the cached cover.
            combine(MusicPlayer.currentSong, MusicPlayer.isPlaying) { song, playing -> song to playing }
                .collect { (song, playing) ->
                    if (song != coverSong) {
                        coverSong = song
                        // A null song clears the cover, and an empty pic or a failed load also
                        // yields null. The load suspends this collector, so later state changes
                        // are handled only after it finishes.
                        cover = song?.let { loadCover(it.pic) }
                    }
                    notificationManager.notify(NOTIFICATION_ID, buildNotification(song, playing, cover))
                }
        }
    }

    /**
     * Actions from the notification buttons arrive here. A null or unknown action, as in a plain
     * start, does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PREVIOUS -> MusicPlayer.previous()
            ACTION_PLAY_PAUSE -> MusicPlayer.playPause()
            ACTION_NEXT -> MusicPlayer.next()
        }
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling stops the collector, so no notify runs after destroy.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun loadCover(url: String): Bitmap? {
        if (url.isEmpty()) return null
        // Requests a software bitmap instead of a hardware one for the notification icon. Any
        // result other than SuccessResult becomes null.
        val request = ImageRequest.Builder(this).data(url).allowHardware(false).build()
        return (imageLoader.execute(request) as? SuccessResult)?.drawable?.toBitmap()
    }

    /**
     * Each action uses its own request code (1, 2, 3) and action string. FLAG_IMMUTABLE marks the
     * intents as not changeable by the receiver.
     */
    private fun actionIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this, requestCode, Intent(this, MusicPlaybackService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Builds a fresh notification on each call. The middle button's icon and label follow playing,
     * and the compact view shows actions 0, 1 and 2 in the order they are added.
     */
    private fun buildNotification(song: Song?, playing: Boolean, cover: Bitmap?) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(song?.name ?: getString(R.string.app_name))
            .setContentText(song?.artist ?: "")
            .setLargeIcon(cover)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
                )
            )
            .addAction(android.R.drawable.ic_media_previous, "上一首", actionIntent(ACTION_PREVIOUS, 1))
            .addAction(
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (playing) "暂停" else "播放",
                actionIntent(ACTION_PLAY_PAUSE, 2)
            )
            .addAction(android.R.drawable.ic_media_next, "下一首", actionIntent(ACTION_NEXT, 3))
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
}

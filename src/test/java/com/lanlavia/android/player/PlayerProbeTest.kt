package com.lanlavia.android.player

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.viewmodel.PlayerViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerProbeTest {
    @Test
    fun probe() {
        TestStub.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = PlayerViewModel(app)
        val songs = listOf("1901", "1902", "1903").map { Song(id = it, name = "n$it", platform = "netease") }
        vm.playSongs(songs, 1)
        val t0 = System.currentTimeMillis()
        repeat(300) { i ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
            val p = MusicPlayer.exoPlayer!!
            if (i % 10 == 0) println("PROBE i=$i real=${System.currentTimeMillis()-t0} cur=${System.currentTimeMillis()} playing=${MusicPlayer.isPlaying.value} state=${p.playbackState} idx=${p.currentMediaItemIndex} pos=${p.currentPosition} dur=${p.duration} vol=${p.volume} err=${p.playerError}")
        }
    }
}

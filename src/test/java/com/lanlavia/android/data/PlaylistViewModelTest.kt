/*
 * Robolectric tests for PlaylistViewModel against the real Room database, plus backup
 * encode/decode and playlist import from the stub. Each test starts from empty song and playlist
 * tables with songs added at the top. It also gets a fresh view model whose favourites id is
 * already set. View model calls launch into viewModelScope on the main looper, so tests poll with
 * await. await idles the looper and re-reads state or the database until the condition yields a
 * value.
 */
package com.lanlavia.android.data

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.PlaylistPreferences
import com.lanlavia.android.data.preferences.SongAddPosition
import com.lanlavia.android.data.repository.ImportProgress
import com.lanlavia.android.data.repository.ImportResult
import com.lanlavia.android.data.repository.ImportStats
import com.lanlavia.android.data.repository.PlaylistImportRepository
import com.lanlavia.android.utils.BackupConverter
import com.lanlavia.android.utils.CloudBackupEncoder
import com.lanlavia.android.viewmodel.PlaylistViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use calls AppDatabase.getDatabase again instead of keeping a DAO in a
     * field.
     */
    private val dao get() = AppDatabase.getDatabase(app).playlistDao()
    private lateinit var viewModel: PlaylistViewModel

    /**
     * Every field comes from id, so whole songs compare equal after a round trip. For example,
     * song("2") has name 歌2, artist 歌手2 and pic p2.
     */
    private fun song(id: String) = Song(id = id, name = "歌$id", artist = "歌手$id", album = "专辑", pic = "p$id", platform = "netease")

    /** 驱动主线程（viewModelScope）直到 value 给出非 null */
    private fun <T> await(value: () -> T?): T {
        // Up to 200 rounds, each idling the main looper and then sleeping 20 ms, about 4 s of
        // sleep in total. The sleep gives work on other threads time to finish.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timeout")
    }

    /**
     * first() takes the flow's current emission as a one-off snapshot.
     */
    private fun playlists() = runBlocking { dao.getAllPlaylists().first() }

    /**
     * Song ids in DAO order. The position assertions below rely on that order.
     */
    private fun songIds(playlistId: Long) = runBlocking { dao.getSongsFromPlaylist(playlistId).map { it.songId } }

    /**
     * Blocks until favoritePlaylistId is non-null, so no test starts before the view model has set
     * it.
     */
    private fun newViewModel() = PlaylistViewModel(app).also { vm -> await<Long> { vm.favoritePlaylistId.value } }

    @Before
    fun setUp() {
        // Runs before the view model is built, so the view model sees empty tables. Song add
        // position is reset to TOP because one test switches it to BOTTOM.
        runBlocking {
            dao.deleteAllSongs()
            dao.deleteAllPlaylists()
            PlaylistPreferences(app).setSongAddPosition(SongAddPosition.TOP)
        }
        viewModel = newViewModel()
    }

    @Test
    fun createRenameDeleteButNotFavourites() {
        viewModel.createPlaylist("跑步")
        val id = await { playlists().find { it.playlist.name == "跑步" } }.playlist.id
        viewModel.updatePlaylist(id, "夜跑", "晚上")
        await { playlists().find { it.playlist.name == "夜跑" && it.playlist.description == "晚上" } }
        // Deleting the favourites playlist must be refused. After both deletes, only the
        // favourites id is left.
        viewModel.deletePlaylist(viewModel.favoritePlaylistId.value!!)
        viewModel.deletePlaylist(id)
        await { playlists().takeIf { list -> list.none { it.playlist.id == id } } }
        assertEquals(listOf(viewModel.favoritePlaylistId.value), playlists().map { it.playlist.id })
    }

    @Test
    fun addFollowsPositionSettingAndRemove() {
        // Returns the new playlist id, or null, hence the !! assertion.
        val id = runBlocking { viewModel.createPlaylistWithSongsSync("列表", "", listOf(song("1"))) }!!
        // 先查重：此时没有别的添加还在途中，它成功时清空消息会盖掉这条
        viewModel.addSongToPlaylist(id, song("1"))
        assertEquals("歌曲已存在于歌单中", await { viewModel.errorMessage.value })
        // 打开另一个歌单后，这个歌单的改动不再改写当前歌单
        val shown = mutableListOf<Long?>()
        // Records every currentPlaylist id emitted. Both loadPlaylist calls happen before the
        // looper runs, so id must never show up in shown.
        viewModel.viewModelScope.launch { viewModel.currentPlaylist.collect { shown += it?.playlist?.id } }
        viewModel.loadPlaylist(id)
        viewModel.loadPlaylist(viewModel.favoritePlaylistId.value!!)
        viewModel.addSongToPlaylist(id, song("2"))
        // With TOP, song 2 goes above song 1. After switching to BOTTOM, song 3 goes last, giving
        // 2, 1, 3.
        await { songIds(id).takeIf { it.size == 2 } }
        runBlocking { PlaylistPreferences(app).setSongAddPosition(SongAddPosition.BOTTOM) }
        viewModel.addSongToPlaylist(id, song("3"))
        await { songIds(id).takeIf { it.size == 3 } }
        assertEquals(listOf("2", "1", "3"), songIds(id))

        viewModel.removeSongFromPlaylist(id, "1")
        await { songIds(id).takeIf { it.size == 2 } }
        // The stored playlist's sortedSongs must match the DAO order once song 1 is gone.
        assertEquals(listOf("2", "3"), playlists().first { it.playlist.id == id }.sortedSongs.map { it.songId })
        assertFalse(id in shown)
    }

    @Test
    fun favouritesFollowTheFavouritesPlaylistMadeAnew() {
        viewModel.addToFavorites(song("1"))
        // isSongInFavorites suspends, so each poll runs it under runBlocking. takeIf turns false
        // into null so await keeps polling.
        await { runBlocking { viewModel.isSongInFavorites("1") }.takeIf { it } }
        viewModel.removeFromFavorites("1")
        await { runBlocking { viewModel.isSongInFavorites("1") }.takeIf { !it } }

        // 恢复备份时清空后重建收藏歌单，它拿到新的 id
        val oldId = viewModel.favoritePlaylistId.value!!
        // Clearing removes the favourites playlist too. Reinitializing creates a new one, and the
        // await waits for an id that differs from the old one.
        runBlocking { viewModel.clearAllPlaylistData() }
        viewModel.reinitializeFavoritePlaylist()
        val newId = await { viewModel.favoritePlaylistId.value?.takeIf { it != oldId } }
        // A fresh view model must pick up the same new favourites id.
        assertEquals(newId, newViewModel().favoritePlaylistId.value)
        assertNotEquals(1L, newId)

        // Returns how many songs were added, here both. The only playlist left is the system
        // favourites.
        assertEquals(2, runBlocking { viewModel.addSongsToFavoritesSync(listOf(song("2"), song("3"))) })
        assertEquals(listOf("2", "3"), songIds(newId))
        assertTrue(playlists().single().playlist.isSystemPlaylist)
    }

    @Test
    fun cloudBackupDecodesToSamePlaylistsAndQueue() {
        viewModel.addToFavorites(song("1"))
        // The name holds & and %, which must survive the encode/decode round trip unchanged.
        runBlocking { viewModel.createPlaylistWithSongsSync("旅途 & 100%", "路上听", listOf(song("2"), song("3"))) }
        await { songIds(viewModel.favoritePlaylistId.value!!).takeIf { it.isNotEmpty() } }
        val stored = playlists()
        val queue = listOf(song("3"), song("4"))

        // Packs the stored playlists, the queue [3, 4] and current index 1, then decodes the
        // encoded backup again.
        val encoded = CloudBackupEncoder.encode(BackupConverter.toCloudBackup(stored, queue, null, 1))
        val backup = CloudBackupEncoder.decode(encoded)!!

        with(BackupConverter) {
            // Backup playlists must keep the stored order, system flag and song order.
            // backup.playlists[1] is therefore the user playlist, given that stored order.
            assertEquals(
                stored.map { Triple(it.playlist.name, it.playlist.isSystemPlaylist, it.sortedSongs.map { s -> s.songId }) },
                backup.playlists.map { p -> Triple(p.name, p.isSystemPlaylist(), p.songs.map { it.toSong().id }) }
            )
            assertEquals(listOf(song("2"), song("3")), backup.playlists[1].songs.map { it.toSong() })
            assertEquals("路上听", backup.playlists[1].description)
            assertEquals(queue, backup.currentPlaylist.playlist.map { it.toSong() })
        }
        assertEquals(1, backup.currentPlaylist.currentIndex)
        assertFalse(backup.playlists[1].isSystemPlaylist())
    }

    @Test
    fun importWithChosenPlatformReportsProgressAndStats() {
        TestStub.start()
        val progress = mutableListOf<ImportProgress>()
        val result = runBlocking {
            // Import with an explicitly chosen platform. The callback collects each progress
            // report.
            PlaylistImportRepository().importPlaylist("https://y.qq.com/n/ryqq/playlist/8002002", "qq") { progress += it }
        }
        result as ImportResult.Success
        // Progress comes at 5, 20 and 100 percent, each with show set. Every imported song carries
        // the chosen platform.
        assertEquals(listOf(5, 20, 100), progress.map { it.percent })
        assertTrue(progress.all { it.show })
        assertEquals("关于海的歌", result.playlistDescription)
        assertEquals(ImportStats(2, 2, 2), result.stats)
        assertEquals(listOf("qq", "qq"), result.songs.map { it.platform })
    }
}

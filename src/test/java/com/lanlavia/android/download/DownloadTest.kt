/*
 * Robolectric tests for downloads through DownloadViewModel and DownloadManager against the stub
 * server. They cover tagged files in two qualities, deletion, limited-concurrency batch downloads
 * and a song that fails. Songs come from MusicRepository.search on the stub. The view model posts
 * a success or error message from viewModelScope, and awaitMessage waits for it by idling the main
 * looper. Each test checks the file on disk, the download row in the database and the in-memory
 * downloadStates map against each other.
 */
package com.lanlavia.android.download

import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanlavia.android.TestStub
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.data.repository.MusicRepository
import com.lanlavia.android.viewmodel.DownloadViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var viewModel: DownloadViewModel
    private val dao get() = AppDatabase.getDatabase(context).downloadDao()
    /**
     * The expected folder is LanlaVia under the public Music directory. Downloads must land
     * directly in it.
     */
    private val musicDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "LanlaVia")

    @Before
    fun setUp() {
        TestStub.start()
        // 数据库单例在同一 JVM 的测试间共用：先清掉别的测试留下的下载记录
        runBlocking { dao.getAllDownloadsOnce().forEach { dao.deleteDownloadBySongId(it.songId) } }
        // A new view model for each test, created only after old rows are cleared.
        viewModel = DownloadViewModel(context)
    }

    /**
     * getOrThrow makes a failed search fail the test at once.
     */
    private fun search(source: String, keyword: String): List<Song> =
        runBlocking { MusicRepository().search(source, keyword).getOrThrow() }

    /** 驱动主线程直到 viewModelScope 中的下载或删除给出消息 */
    private fun awaitMessage(): String {
        // Up to 600 rounds, 50 ms apart, about 30 s of sleep at most. Success is checked before
        // error, and both are cleared after reading, so the next call sees only new messages.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            (viewModel.successMessage.value ?: viewModel.errorMessage.value)?.let {
                viewModel.clearSuccessMessage()
                viewModel.clearErrorMessage()
                return it
            }
            Thread.sleep(50)
        }
        throw AssertionError("no message")
    }

    private fun download(song: Song, quality: AudioQuality): File {
        viewModel.startDownload(song, quality)
        // The first message must be the start notice. The row's filePath is then taken as the
        // output file.
        assertEquals("开始下载：${song.name}", awaitMessage())
        val entity = runBlocking { viewModel.getDownloadBySongId(song.id) }!!
        return File(entity.filePath!!)
    }

    @Test
    fun downloadWritesTaggedMp3AndFlacAndCompletesTheRow() {
        // Each case pairs a search keyword with a quality and one lyric line expected in the
        // embedded lyrics.
        val cases = listOf(Triple("晚风小路", AudioQuality.Q320K, "[00:01.00]晚风吹过小路"),
            Triple("海边的信", AudioQuality.FLAC24BIT, "[00:04.00]浪花替我读给你听"))
        for ((keyword, quality, lyricLine) in cases) {
            val song = search("netease", keyword).single()
            val file = download(song, quality)
            assertEquals(musicDir, file.parentFile)
            // The file name must be "artist - name.extension", with the extension taken from the
            // quality.
            assertEquals("${song.artist} - ${song.name}.${quality.extension}", file.name)
            val tag = AudioFileIO.read(file).tag
            assertEquals(song.name, tag.getFirst(FieldKey.TITLE))
            assertEquals(song.artist, tag.getFirst(FieldKey.ARTIST))
            assertEquals(song.album, tag.getFirst(FieldKey.ALBUM))
            // The actual lyrics are passed as the failure message, so a mismatch shows the text
            // that was found.
            assertTrue(tag.getFirst(FieldKey.LYRICS), lyricLine in tag.getFirst(FieldKey.LYRICS))
            // Both qualities must carry non-empty embedded artwork.
            assertTrue(tag.firstArtwork.binaryData.isNotEmpty())

            // Three views of completion must agree: the completedDownloads flow, isDownloaded and
            // the downloadStates map.
            val completed = runBlocking { viewModel.completedDownloads.first() }
            assertEquals("COMPLETED", completed.single { it.songId == song.id }.status)
            assertTrue(runBlocking { viewModel.isDownloaded(song.id) })
            assertEquals("COMPLETED", viewModel.downloadStates.value[song.id]!!.status)
        }
    }

    @Test
    fun deleteRemovesFileAndRow() {
        val song = search("netease", "星河").single()
        val file = download(song, AudioQuality.Q128K)
        assertTrue(file.exists())

        viewModel.deleteDownload(song.id)
        // After the delete message, the file, the database row and the state entry must all be
        // gone.
        assertEquals("删除成功", awaitMessage())
        assertFalse(file.exists())
        assertNull(runBlocking { dao.getDownloadBySongId(song.id) })
        assertFalse(runBlocking { viewModel.isDownloaded(song.id) })
        assertNull(viewModel.downloadStates.value[song.id])

        // DownloadManager works without the view model. Its Result carries the saved path, and
        // deleteDownload removes that file too.
        val saved = File(runBlocking { DownloadManager.startDownload(context, song, AudioQuality.FLAC) }.getOrThrow())
        runBlocking { DownloadManager.deleteDownload(context, song.id) }
        assertFalse(saved.exists())
    }

    @Test
    fun batchDownloadRunsConcurrentlyAndReportsProgress() {
        val songs = search("kuwo", "城市") + search("qq", "信笺")
        // The two searches together must return four songs.
        assertEquals(4, songs.size)
        val seen = mutableListOf<DownloadManager.BatchDownloadProgress>()
        val result = runBlocking {
            // Collects batch progress in a child coroutine while the batch runs. The child is
            // cancelled afterwards so runBlocking can return.
            val watcher = launch { DownloadManager.batchDownloadProgress.collect { it?.let(seen::add) } }
            // 2 is the number of songs downloaded at the same time, checked below through the
            // downloading count.
            runBatchDownload(songs, 2, context, AudioQuality.Q320K).also { watcher.cancel() }
        }
        // Both the returned result and the flow's last value must show 4 completed, 0 failed and 0
        // downloading.
        val expected = DownloadManager.BatchDownloadProgress(total = 4, completed = 4, failed = 0, downloading = 0)
        assertEquals(expected, result.getOrThrow())
        assertEquals(expected, DownloadManager.batchDownloadProgress.value)
        // 两个名额同时在下，且从不超过 maxConcurrent
        assertEquals(2, seen.maxOf { it.downloading })
        // At some point currentSong must hold one of the batch's song names.
        assertTrue(seen.any { it.currentSong in songs.map(Song::name) })
        for (song in songs) {
            assertTrue(runBlocking { viewModel.isDownloaded(song.id) })
            assertTrue(File(runBlocking { dao.getDownloadBySongId(song.id) }!!.filePath!!).exists())
        }
    }

    @Test
    fun unknownSongFailsWithItsMessage() {
        // The stub does not know this id, and the download ends in a 404 error.
        val song = Song(id = "0000", name = "不存在的歌", artist = "无名", platform = "netease")
        viewModel.startDownload(song, AudioQuality.Q320K)
        // The view model's message wraps the manager's error text, so the wording appears twice.
        assertEquals("下载失败：下载失败: 404", awaitMessage())
        // A failed row stays in activeDownloads with status FAILED and the raw error text.
        val row = runBlocking { viewModel.activeDownloads.first() }.single { it.songId == "0000" }
        assertEquals("FAILED", row.status)
        assertEquals("下载失败: 404", row.errorMessage)
        assertFalse(runBlocking { viewModel.isDownloaded("0000") })
        // Calling DownloadManager directly also fails and leaves the state FAILED.
        assertTrue(runBlocking { DownloadManager.startDownload(context, song, AudioQuality.Q320K) }.isFailure)
        assertEquals("FAILED", DownloadManager.downloadStates.value["0000"]!!.status)
    }
}

/*
 * Calls the music repositories against the local stub server and checks what they parse:
 * single-source search with paging, aggregate search, playlist import from a NetEase link, and
 * lyrics. Every test wraps its suspend calls in runBlocking, so the results are complete before
 * the assertions run. The stub is started again before each test.
 */
package com.lanlavia.android.network

import com.lanlavia.android.TestStub
import com.lanlavia.android.data.repository.ImportResult
import com.lanlavia.android.data.repository.LyricsRepository
import com.lanlavia.android.data.repository.MusicRepository
import com.lanlavia.android.data.repository.PlaylistImportRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 音乐接口各仓库对 stub 服务器的调用：搜索、聚合搜索、歌单导入、歌词
 */
@RunWith(RobolectricTestRunner::class)
class MusicNetworkTest {
    @Before
    fun setUp() {
        TestStub.start()
    }

    @Test
    fun searchMatchesOneSourceAndPages() = runBlocking {
        val repository = MusicRepository()
        // An artist search on one source returns both of that artist's stub songs in order, each
        // tagged with the queried platform.
        val byArtist = repository.search("netease", "林一舟").getOrThrow()
        assertEquals(listOf("晚风小路", "星河"), byArtist.map { it.name })
        assertTrue(byArtist.all { it.platform == "netease" })
        // With limit = 1, page 2 holds only the second song of the full result, which shows pages
        // are counted from 1.
        assertEquals(listOf("星河"), repository.search("netease", "林一舟", limit = 1, page = 2).getOrThrow().map { it.name })
        // A query with no match is still a success and yields an empty list.
        assertEquals(emptyList<Any>(), repository.search("kuwo", "没有这首歌").getOrThrow())
    }

    @Test
    fun aggregateSearchMergesAllSources() = runBlocking {
        val songs = MusicRepository().aggregateSearch("晚风").getOrThrow()
        // The merged result keeps the source order netease, kuwo, qq, with one hit from each
        // source here.
        assertEquals(listOf("netease", "kuwo", "qq"), songs.map { it.platform })
        assertEquals(listOf("晚风小路", "晚风", "晚风信笺"), songs.map { it.name })
    }

    @Test
    fun importsNeteasePlaylistFromLink() = runBlocking {
        val repository = PlaylistImportRepository()
        val result = repository.importPlaylist("https://music.163.com/#/playlist?id=7001001") {}
        // This cast throws and fails the test if the import did not succeed; after it, result is
        // smart-cast to Success.
        result as ImportResult.Success
        assertEquals("夏夜散步", result.playlistName)
        assertEquals(listOf("1901", "1902", "1903"), result.songs.map { it.id })
        // An unknown id comes back as ImportResult.Error with a message, not as an exception; this
        // link also lacks the #/ part.
        val missing = repository.importPlaylist("https://music.163.com/playlist?id=42") {}
        assertTrue((missing as ImportResult.Error).message.contains("歌单不存在"))
    }

    @Test
    fun lyricsAreParsedAndMissingLyricsFail() = runBlocking {
        val repository = LyricsRepository()
        val lines = repository.getLyrics("kuwo", "2801").getOrThrow()
        // The parsed lines carry times of 800 and 4600 in file order.
        assertEquals(listOf(800L, 4600L), lines.map { it.time })
        assertEquals("晚风里的城市", lines[0].text)
        // A song without lyrics gives a failed Result carrying the no-lyrics message, not an empty
        // list.
        assertEquals("暂无歌词", repository.getLyrics("netease", "1904").exceptionOrNull()?.message)
    }
}

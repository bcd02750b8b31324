/*
 * Converts the app's playlists and play queue into the CloudBackupData shape that
 * CloudBackupEncoder serialises, and turns backed-up songs back into Song values. toCloudBackup
 * maps each playlist and the queue through the private toBackupSong overloads. Every timestamp
 * passes through toIsoString, so dates are written as UTC ISO-8601 instants. The object keeps no
 * state apart from the shared formatter, so calls may happen in any order.
 */
package com.lanlavia.android.utils

import com.lanlavia.android.data.model.BackupPlaylist
import com.lanlavia.android.data.model.BackupSong
import com.lanlavia.android.data.model.CloudBackupData
import com.lanlavia.android.data.model.CurrentPlaylistBackup
import com.lanlavia.android.data.model.PlaylistSong
import com.lanlavia.android.data.model.PlaylistWithSongs
import com.lanlavia.android.data.model.Song
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object BackupConverter {
    /**
     * Every system playlist is exported under this one fixed id instead of its local id.
     */
    const val SYSTEM_PLAYLIST_BACKUP_ID = 999999L

    private val isoFormatter = DateTimeFormatter.ISO_INSTANT

    fun toCloudBackup(
        playlistsWithSongs: List<PlaylistWithSongs>,
        currentPlaylist: List<Song>,
        playlistId: Long?,
        currentIndex: Int
    ): CloudBackupData {
        // Songs are taken from sortedSongs, so the backup lists them in that order.
        val backupPlaylists = playlistsWithSongs.map { playlistWithSongs ->
            BackupPlaylist(
                id = if (playlistWithSongs.playlist.isSystemPlaylist) SYSTEM_PLAYLIST_BACKUP_ID else playlistWithSongs.playlist.id,
                name = playlistWithSongs.playlist.name,
                description = playlistWithSongs.playlist.description,
                isSystem = playlistWithSongs.playlist.isSystemPlaylist,
                songs = playlistWithSongs.sortedSongs.map { toBackupSong(it) },
                createdAt = toIsoString(playlistWithSongs.playlist.createdAt),
                updatedAt = toIsoString(playlistWithSongs.playlist.updatedAt)
            )
        }

        // playlistId becomes its decimal string or stays null, and currentIndex is copied without
        // being checked against the queue size.
        val backupCurrentPlaylist = CurrentPlaylistBackup(
            playlist = currentPlaylist.map { toBackupSong(it) },
            playlistId = playlistId?.toString(),
            currentIndex = currentIndex
        )

        // exportedAt is the moment this conversion runs.
        return CloudBackupData(
            playlists = backupPlaylists,
            currentPlaylist = backupCurrentPlaylist,
            exportedAt = toIsoString(System.currentTimeMillis())
        )
    }

    /**
     * addedAt is the conversion time here. name and artist are each written twice, as name/title
     * and artist/singer, and platform fills both source and platform.
     */
    private fun toBackupSong(song: Song): BackupSong {
        return BackupSong(
            id = song.id,
            name = song.name,
            title = song.name,
            artist = song.artist,
            singer = song.artist,
            album = song.album,
            pic = song.pic,
            duration = 0,
            source = song.platform,
            platform = song.platform,
            addedAt = toIsoString(System.currentTimeMillis())
        )
    }

    /**
     * Same field layout as the Song overload, except that addedAt comes from the playlist entry's
     * own timestamp.
     */
    private fun toBackupSong(song: PlaylistSong): BackupSong {
        return BackupSong(
            id = song.songId,
            name = song.songName,
            title = song.songName,
            artist = song.artist,
            singer = song.artist,
            album = song.album,
            pic = song.pic,
            duration = 0,
            source = song.platform,
            platform = song.platform,
            addedAt = toIsoString(song.addedAt)
        )
    }

    /**
     * Example: 0 gives 1970-01-01T00:00:00Z. ISO_INSTANT omits a zero fraction, and 1500 gives
     * 1970-01-01T00:00:01.500Z.
     */
    private fun toIsoString(timestamp: Long): String {
        return Instant.ofEpochMilli(timestamp)
            .atOffset(ZoneOffset.UTC)
            .format(isoFormatter)
    }

    private fun toTimestamp(isoString: String): Long {
        return try {
            Instant.parse(isoString).toEpochMilli()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * url and lrc are not part of a backup entry and come back as empty strings. title, singer,
     * source and addedAt are dropped.
     */
    fun BackupSong.toSong(): Song {
        return Song(
            id = id,
            name = name,
            artist = artist,
            album = album,
            url = "",
            pic = pic,
            lrc = "",
            platform = platform
        )
    }
}

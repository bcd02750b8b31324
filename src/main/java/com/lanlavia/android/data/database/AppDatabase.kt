/*
 * Defines the Room database holding playlists, their songs and download records, and hands out one
 * instance per process.
 */
package com.lanlavia.android.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lanlavia.android.data.database.entity.DownloadEntity
import com.lanlavia.android.data.model.Playlist
import com.lanlavia.android.data.model.PlaylistSong

@Database(
    entities = [Playlist::class, PlaylistSong::class, DownloadEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun playlistDao(): PlaylistDao

    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // 进程内共享同一个数据库实例
        fun getDatabase(context: Context): AppDatabase {
            // The second null check inside synchronized stops two threads that both saw null from
            // building two databases. @Volatile makes the stored instance visible to all threads.
            return INSTANCE ?: synchronized(this) {
                // The application context is used so the instance does not keep an Activity alive.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "lanlavia_database"
                ).build().also { INSTANCE = it }
            }
        }
    }
}

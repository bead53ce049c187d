/*
 * Declares a Room database over four entity tables at schema version 9 and hands out one shared
 * instance per process through a double-checked lock; callers reach the tables through its two
 * DAOs.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [DownloadTaskEntity::class, ScheduleRuleEntity::class, RpcProfileEntity::class, DeletedTaskLogEntity::class],
    version = 9,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun ariaDao(): AriaDao
    abstract fun deletedTaskLogDao(): DeletedTaskLogDao

    companion object {
        /**
         * Volatile makes a write made inside the lock visible to the unlocked first read on other
         * threads.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-check inside the lock so only one instance is ever built
                INSTANCE ?: run {
                    // The application context keeps the cached database from holding an Activity;
                    // without a migration path, a version change drops and rebuilds the tables.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "ariang_studio.db"
                    )
                        .fallbackToDestructiveMigration(true)
                        .build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}

/*
 * Builds the single Room database and exposes its history DAO for injection. Upgrades from version
 * 3 to 4 and from 4 to 5 use the two hand-written migrations, and Room chains them for a jump from
 * 3 to 5. Any other upgrade path that has no migration drops and recreates the database, which
 * loses stored history.
 */
package com.app.aiimglarger.di

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.app.aiimglarger.data.local.AppDatabase
import com.app.aiimglarger.data.local.dao.HistoryDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    
    // 数据库迁移：从版本 3 到 4（添加 originalWidth 和 originalHeight 字段）
    private val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE history_records ADD COLUMN originalWidth INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE history_records ADD COLUMN originalHeight INTEGER NOT NULL DEFAULT 0")
        }
    }

    private val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing rows get an empty localResultPath, which the result cacher treats as not
            // yet cached.
            database.execSQL("ALTER TABLE history_records ADD COLUMN localResultPath TEXT NOT NULL DEFAULT ''")
        }
    }
    
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase {
        // Renaming this database file would make the app open a new, empty database.
        return Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "ai_enlarger_db"
        )
            .addMigrations(MIGRATION_3_4)
            .addMigrations(MIGRATION_4_5)
            // 对于其他版本升级，使用 fallbackToDestructiveMigration
            .fallbackToDestructiveMigration()
            .build()
    }
    
    /**
     * Taken from the singleton AppDatabase, so every caller shares one database instance.
     */
    @Provides
    @Singleton
    fun provideHistoryDao(database: AppDatabase): HistoryDao {
        return database.historyDao()
    }
}

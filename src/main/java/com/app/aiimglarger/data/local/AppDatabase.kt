/*
 * Room database over the HistoryRecord table, reached through historyDao; schema version 5, with
 * no schema file exported.
 */
package com.app.aiimglarger.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.app.aiimglarger.data.local.dao.HistoryDao
import com.app.aiimglarger.data.model.HistoryRecord

@Database(entities = [HistoryRecord::class], version = 5, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao
}

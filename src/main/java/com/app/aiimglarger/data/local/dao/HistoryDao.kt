/*
 * Room data access for the history_records table. The two Flow queries re-emit a newest-first list
 * whenever the table changes. The suspend calls do one-off lookups, inserts, updates and deletes.
 */
package com.app.aiimglarger.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    
    @Query("SELECT * FROM history_records ORDER BY createdAt DESC")
    fun getAllRecords(): Flow<List<HistoryRecord>>
    
    @Query("SELECT * FROM history_records WHERE type = :type ORDER BY createdAt DESC")
    fun getRecordsByType(type: PhotoAIType): Flow<List<HistoryRecord>>
    
    @Query("SELECT * FROM history_records WHERE id = :id")
    suspend fun getRecordById(id: String): HistoryRecord?
    
    @Query("SELECT * FROM history_records WHERE recordCode = :code")
    suspend fun getRecordByCode(code: String): HistoryRecord?
    
    @Query("SELECT * FROM history_records WHERE isSaved = 0 ORDER BY createdAt DESC")
    suspend fun getPendingRecords(): List<HistoryRecord>
    
    /**
     * REPLACE means a record that clashes with an existing row's key removes that row and writes
     * this one, instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecord(record: HistoryRecord)
    
    /**
     * Rows are matched by primary key; a record with no matching row changes nothing.
     */
    @Update
    suspend fun updateRecord(record: HistoryRecord)
    
    @Delete
    suspend fun deleteRecord(record: HistoryRecord)
    
    /**
     * Removes every row, so collectors of the Flow queries above then receive an empty list.
     */
    @Query("DELETE FROM history_records")
    suspend fun deleteAllRecords()
}

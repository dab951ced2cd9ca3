/*
 * Caches a history record's result image in a local file and saves that file's path on the
 * record's row. It runs as a suspend function and allows one caller per record id at a time, using
 * a mutex the repository keeps for that id. It returns early when the row already points to a
 * non-empty file. Otherwise it writes the supplied bytes, or downloads the URL, and then stores
 * the new path through the DAO.
 */
package com.app.aiimglarger.data.repository

import android.util.Log
import com.app.aiimglarger.data.model.HistoryRecord
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class HistoryResultCacher(
    private val resultUrl: String,
    private val imageData: ByteArray?,
    private val repository: HistoryRepository,
    private val id: String
) : suspend (CoroutineScope) -> HistoryRecord? {

    override suspend fun invoke(scope: CoroutineScope): HistoryRecord? {
        // With no bytes and no URL there is nothing to cache, so the stored row is returned as it
        // is, without taking the lock.
        if (resultUrl.isBlank() && (imageData == null || imageData.isEmpty())) return repository.historyDao.getRecordById(id)
        // One lock per record id, so the same result is not cached twice at once
        val lock = repository.resultCacheLocks.getOrPut(id) { Mutex() }
        return lock.withLock {
            var record = repository.historyDao.getRecordById(id) ?: return null
            val cachedPath = record.localResultPath.takeIf { it.isNotBlank() }
            // A recorded path counts as cached only if the file exists and is longer than zero
            // bytes, so a missing or empty file is written again.
            if (cachedPath != null && File(cachedPath).exists() && File(cachedPath).length() > 0) {
                return record
            }

            val extension = repository.inferFileExtension(resultUrl)
            val localPath = when {
                // Bytes already in memory win over the URL. The extension is still taken from the
                // URL even when bytes are written.
                imageData != null && imageData.isNotEmpty() -> repository.saveResultBytesAtomically(id, imageData, extension)
                resultUrl.isNotBlank() -> repository.downloadResultAtomically(id, resultUrl, extension)
                else -> ""
            }

            if (localPath.isBlank()) {
                return repository.historyDao.getRecordById(id)
            }
            // The row is read again after the slow save so the update starts from its current
            // state, not from the copy read before the I/O.
            record = repository.historyDao.getRecordById(id) ?: return null
            record = record.copy(localResultPath = localPath)
            repository.historyDao.updateRecord(record)
            Log.d("HistoryRepository", "结果图已缓存到本地: id=$id")
            record
        }
    }
}

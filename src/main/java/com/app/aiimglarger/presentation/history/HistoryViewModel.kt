/*
 * Keeps the history screen's state as read-only StateFlows: the full record list from the
 * repository, a type filter and a refreshing flag. The repository flow fills the full list, and
 * that list is combined with the filter into the list the screen shows, recomputed whenever either
 * one changes. Refresh, delete and delete-all calls go to the repository on the view model's
 * scope.
 */
package com.app.aiimglarger.presentation.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.repository.HistoryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 写真复元履歴画面のViewModel
 * 処理記録の取得とフィルタリングを管理します
 */
@HiltViewModel
class HistoryViewModel @Inject constructor(
    private val historyRepository: HistoryRepository
) : ViewModel() {
    /**
     * 全ての履歴記録
     */
    private val _allRecords = MutableStateFlow<List<HistoryRecord>>(emptyList())
    val allRecords: StateFlow<List<HistoryRecord>> = _allRecords.asStateFlow()

    /** 現在の絞り込み条件（デフォルトは全て） */
    private val _currentFilter = MutableStateFlow(PhotoAIType.ALL)
    val currentFilter: StateFlow<PhotoAIType> = _currentFilter.asStateFlow()

    /** リフレッシュ中のインジケーター */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * 絞り込み後の履歴記録（UI表示用）
     */
    val filteredRecords: StateFlow<List<HistoryRecord>> = combine(
        _allRecords,
        _currentFilter
    ) { records, filter ->
        if (filter != PhotoAIType.ALL) records.filter { it.type == filter } else records
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // リポジトリの履歴記録を購読して反映する
        viewModelScope.launch {
            // Collection lasts as long as viewModelScope, and each emission replaces the whole
            // list, which re-runs the filter.
            historyRepository.getAllRecords().collect { _allRecords.value = it }
        }
    }

    /** 絞り込み条件を設定 */
    fun setFilter(type: PhotoAIType) { _currentFilter.value = type }

    /**
     * 進行中（WAITING/PROCESSING）かつ6時間以内の記録があるか確認し、サーバーから最新結果を取得する
     */
    fun refreshHistory() {
        // Six hours is 21,600,000 ms; the Long suffix keeps the product a Long.
        val sixHoursMs = 6 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        // Checks the current snapshot, so before the first emission the list is empty and nothing
        // refreshes; a WAITING record created 5 hours ago counts, but one created 7 hours ago does
        // not.
        val hasActive = allRecords.value.any {
            (it.status == ProcessingStatus.WAITING ||
             it.status == ProcessingStatus.PROCESSING) &&
            now - it.createTime <= sixHoursMs
        }
        if (!hasActive) return

        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                historyRepository.refreshFromServer()
            } finally {
                // Runs in finally so the flag clears even when refreshFromServer throws or the
                // coroutine is cancelled.
                _isRefreshing.value = false
            }
        }
    }

    /** 指定の履歴記録を削除 */
    fun deleteRecord(record: HistoryRecord) { viewModelScope.launch { historyRepository.deleteRecord(record) } }

    /** 全ての履歴記録を削除 */
    fun deleteAllRecords() { viewModelScope.launch { historyRepository.deleteAllRecords() } }
}

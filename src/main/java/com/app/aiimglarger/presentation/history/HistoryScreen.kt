/*
 * Shows the history list and its filter tabs. HistoryScreen reads the filtered records, the
 * current filter and the refresh flag from HistoryViewModel and recomposes whenever any of them
 * emits. The tabs work with a nullable PhotoAIType, where null means All, while the view model
 * stores PhotoAIType.ALL, so the screen converts in both directions. Pull-to-refresh calls
 * refreshHistory and shows the spinner until the view model clears isRefreshing. HistoryRowCard
 * draws one record and holds its own delete-confirmation state, so onDelete runs only after the
 * user confirms.
 */
package com.app.aiimglarger.presentation.history

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The filter tabs: null stands for All. */
private val historyFilters: List<Pair<PhotoAIType?, Int>> = listOf(
    null to R.string.filter_all,
    PhotoAIType.ENLARGER to R.string.filter_enlarger,
    PhotoAIType.RETOUCH to R.string.filter_retouch,
    PhotoAIType.ENHANCE to R.string.filter_enhance
)

/**
 * The records of the online jobs, newest first, under the filter tabs; pulling down refreshes the
 * unfinished ones and tapping a record opens its detail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    onNavigate: (String) -> Unit,
    viewModel: HistoryViewModel = hiltViewModel()
) {
    // collectAsState with no initial value takes the current value of a StateFlow, so the first
    // frame already shows the stored records and filter rather than an empty default.
    val records by viewModel.filteredRecords.collectAsState()
    val currentFilter by viewModel.currentFilter.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()

    Column(Modifier.fillMaxSize()) {
        // ALL becomes null for the tabs, and null becomes ALL again for the view model. The All
        // tab is therefore selected exactly when the stored filter is ALL. For example, tapping
        // All sends null, and setFilter receives PhotoAIType.ALL.
        FilterTabRow(
            currentFilter = currentFilter.takeIf { it != PhotoAIType.ALL },
            onFilterChange = { viewModel.setFilter(it ?: PhotoAIType.ALL) }
        )
        // weight(1f) gives the refresh box all the height left below the tab row. The view model
        // decides when the spinner stops by clearing isRefreshing.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = viewModel::refreshHistory,
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            // An empty list shows this centred message instead of the lazy column. That happens
            // both when no records exist and when the filter matches none.
            if (records.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(stringResource(R.string.label_no_history), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.label_no_history_desc), color = Color(0xFF8E8E93), fontSize = 14.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys are built from the selector { it.id } and the current list. Stable keys
                    // keep each row's remembered state, such as an open delete dialog, with its
                    // own record when other records are removed or reordered.
                    items(
                        count = records.size,
                        key = HistoryRecordKey({ it.id }, records),
                        contentType = HistoryRecordContentType(
                            HistoryRecordNoContentType, records
                        ),
                        itemContent = { index ->
                            HistoryRecordItem(records, onNavigate, viewModel)(this, index)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Lays the four filter tabs in a horizontally scrolling row. The same currentFilter and
 * onFilterChange go to every item, with null standing for the All tab.
 */
@Composable
private fun FilterTabRow(
    currentFilter: PhotoAIType?,
    onFilterChange: (PhotoAIType?) -> Unit
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Tabs are keyed by their string resource id. Each of the four entries has a distinct one,
        // so no key repeats; a repeated key in a lazy list throws.
        items(
            count = historyFilters.size,
            key = FilterTabKey({ it.second }, historyFilters),
            contentType = FilterTabContentType(
                FilterTabNoContentType, historyFilters
            ),
            itemContent = { index ->
                FilterTabItem(historyFilters, currentFilter, onFilterChange)(this, index)
            }
        )
    }
}

/** One record: thumbnail, type, time and status; the delete icon asks before onDelete. */
@Suppress("UNCHECKED_CAST")
@Composable
fun HistoryRowCard(
    record: HistoryRecord,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The dialog flag is local to this card and is not saved, so it is lost when the card leaves
    // composition or the activity is recreated.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Decoding is keyed on the path, so a file is read again only when the record's thumbnail path
    // changes. If decodeFile cannot decode the file it returns null, and the grey box stays empty.
    val thumbnail = remember(record.thumbnailPath) { BitmapFactory.decodeFile(record.thumbnailPath) }
    // SUCCESS is green, FAILED and CANCELLED are red, and every other status falls through to
    // orange.
    val statusColor = when (record.status) {
        ProcessingStatus.SUCCESS -> Color(0xFF34C759)
        ProcessingStatus.FAILED, ProcessingStatus.CANCELLED -> Color(0xFFFF453A)
        else -> Color(0xFFFF9500)
    }

    // clip comes before background and clickable, so both the fill and the ripple stay inside the
    // rounded corners. padding comes after clickable, so the padded area still responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1C1C1E))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The grey 64dp box keeps its size even when no thumbnail was decoded, so every row keeps
        // the same height.
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF2C2C2E))) {
            thumbnail?.let {
                Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(record.type.titleText, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // A formatter with the device locale is built on each recomposition. createTime goes
            // to Date(Long), which reads it as milliseconds since the epoch.
            Text(
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.createTime)),
                color = Color(0xFF8E8E93),
                fontSize = 13.sp
            )
            Text(record.status.displayText, color = statusColor, fontSize = 13.sp)
        }
        // The icon button consumes its own tap, so deleting does not also fire the row's onClick.
        // The tap only opens the confirmation.
        IconButton(onClick = { showDeleteDialog = true }) {
            Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.cd_delete), tint = Color(0xFF8E8E93))
        }
    }

    // The confirm button clears the flag and then calls onDelete. The cancel button and a tap
    // outside only hide the dialog, and nothing is deleted.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = ComposableSingletonsHistoryScreen.lambda_3 as (@Composable () -> Unit),
            text = ComposableSingletonsHistoryScreen.lambda_4 as (@Composable () -> Unit),
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    onDelete()
                }, content = ComposableSingletonsHistoryScreen.lambda_1)
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }, content = ComposableSingletonsHistoryScreen.lambda_2)
            }
        )
    }
}

/*
 * Draws one row of a batch image list for a lazy list. For each row index it looks up the item and
 * finds that item's position in the live image list. Only the card at the current processing
 * position gets live progress and stage. It also wires the scale, delete and save callbacks for
 * that item. Change flags from the composer decide whether the row is rebuilt or skipped.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.app.aiimglarger.data.model.BatchImageItem

/**
 * Item content renderer used by items.
 */
class BatchItemContent(
  private val items: List<BatchImageItem>,
  private val imageItems: State<List<BatchImageItem>>,
  private val isProcessing: State<Boolean>,
  private val currentIndex: State<Int>,
  private val currentProgress: State<Float>,
  private val currentStage: State<String>,
  private val viewModel: BatchUpscaleViewModel,
  private val showShortToast: (String) -> Unit,
  private val processingToastMessage: String,
  private val savedToAlbumMessage: String,
  private val saveFailedMessage: String
): Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    var nextChanged = changed
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    // Bits 6 carry the scope's change state. When they are unset, the composer is asked, and 4
    // (changed) or 2 (same) is recorded. Bits 48 do the same for index, with 32 or 16.
    if (nextChanged and 6 == 0) {
      nextChanged = nextChanged or (composer.changed(scope).let { if (it) 4 else 2 })
    }
    if (nextChanged and 48 == 0) {
      nextChanged = nextChanged or (composer.changed(index).let { if (it) 32 else 16 })
    }
    // The body is skipped only when the masked flags equal 146, meaning scope and index are both
    // marked unchanged, and the composer also allows skipping.
    if (!(nextChanged and 147 == 146 && composer.skipping)) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, nextChanged, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }

      val item = items[index]
      composer.startReplaceGroup(-1577323505)
      // indexOf compares by equality and returns the first match, or -1 if the item is gone. For
      // example, row 2 may map to position 5 in the live list.
      val realIndex = imageItems.value.indexOf(item)
      // Only the card at currentIndex shows live progress and stage. The other cards show their
      // stored progress and an empty stage. BatchImageCard is a source-level composable, reached
      // through a composable lambda that runs with this composer.
      (@Composable { BatchImageCard(
        item,
        isProcessing.value,
        currentIndex.value,
        realIndex,
        if (realIndex == currentIndex.value) currentProgress.value else item.progress,
        if (realIndex == currentIndex.value) currentStage.value else "",
        UpdateItemScale(viewModel, item),
        DeleteItemClick(viewModel, item, showShortToast, processingToastMessage, isProcessing),
        SaveItemClick(viewModel, item, showShortToast, savedToAlbumMessage, saveFailedMessage)
      ) } as (Composer, Int) -> Unit)(composer, 0)
      // This closes the group started before the card and must stay paired with it.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}

/*
 * Hosts the tabbed main screen. MainScreen reads tab, credit, purchase, ad and entry-policy state
 * from MainViewModel and draws a header, a bottom bar and the selected tab's content. Choosing a
 * home card starts an image pick; the result goes into pending state owned by the caller, and then
 * onNavigate opens the matching route. Enlarge and Upscale first ask for online or offline, and
 * the offline path follows the single-image entry policy, which can show a prompt before any pick.
 * The header keeps its own flags for its three dialogs, and HomeContent chooses a grid or a list
 * from the available width.
 */
package com.app.aiimglarger.presentation.main

import android.app.Activity
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.domain.service.SingleImageEntryPolicy
import com.app.aiimglarger.domain.service.SingleImageOfflineEntryBehavior
import com.app.aiimglarger.domain.service.SingleImageOfflineEntryPrompt
import com.app.aiimglarger.presentation.MainViewModel
import com.app.aiimglarger.presentation.SelectedTab
import com.app.aiimglarger.presentation.navigation.Screen
import com.app.aiimglarger.presentation.theme.PrimaryColor

/**
 * A home card: the feature it opens, its texts and its picture.
 */
data class HomeCard(
    val type: PhotoAIType,
    @StringRes val titleRes: Int,
    @StringRes val descRes: Int,
    @DrawableRes val imageRes: Int
)

/**
 * List order is display order. BATCH_UPSCALE is the one type the grid spreads across both columns.
 */
private val homeCards = listOf(
    HomeCard(PhotoAIType.ENLARGER, R.string.home_card_title_enlarge_upscale, R.string.home_card_desc_enlarge_upscale, R.drawable.card_enlarge),
    HomeCard(PhotoAIType.RETOUCH, R.string.home_card_title_face_retouch, R.string.home_card_desc_face_retouch, R.drawable.card_retouch),
    HomeCard(PhotoAIType.ENHANCE, R.string.home_card_title_image_enhancement, R.string.home_card_desc_image_enhancement, R.drawable.card_enhance),
    HomeCard(PhotoAIType.BATCH_UPSCALE, R.string.home_card_title_batch_upscale, R.string.home_card_desc_batch_upscale, R.drawable.card_batch)
)

/**
 * The offline choice of the Enlarge model chooser: a device whose policy carries a prompt sees it
 * first; otherwise the offline tap target is kept as the pending model and the image pick starts.
 */
@Suppress("UNCHECKED_CAST")
internal fun chooseOfflineModel(
    onClick: Function1<Any?, Any?>,
    policyState: State<Any?>,
    showModelChooser: MutableState<Any?>,
    offlinePrompt: MutableState<Any?>,
    pendingModelType: MutableState<Any?>
): Any? {
    /**
     * The cast requires the state to hold a SingleImageEntryPolicy; any other value throws
     * ClassCastException.
     */
    val policy = policyState.value as SingleImageEntryPolicy
    /**
     * The chooser closes in both branches, so neither the prompt nor the picker opens on top of
     * it.
     */
    showModelChooser.value = false
    val prompt = policy.offlineTapPrompt
    /**
     * A prompt is shown only when the policy carries one and its behaviour is not
     * ENTER_OFFLINE_DIRECTLY. For example, a prompt paired with ENTER_OFFLINE_DIRECTLY is skipped,
     * and the offline target starts at once.
     */
    return if (prompt != null && policy.offlineEntryBehavior != SingleImageOfflineEntryBehavior.ENTER_OFFLINE_DIRECTLY) {
        offlinePrompt.value = prompt
    } else {
        // The target model is stored as pending before onClick runs, so it is already set when the
        // pick begins.
        pendingModelType.value = policy.offlineTapTargetModelType
        onClick(policy.offlineTapTargetModelType)
    }
}

/**
 * The three pending states belong to the caller. This screen writes them just before calling
 * onNavigate, and nowhere else. historyContent and settingsContent are drawn for their tabs. A
 * null onDeleteAllHistory hides the delete-all action in the header.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun MainScreen(
    onPickImage: ((Uri?) -> Unit) -> Unit,
    onPickMultipleImages: ((List<Uri>) -> Unit) -> Unit,
    onNavigate: (String) -> Unit,
    pendingImageUri: MutableState<Uri?>,
    pendingImageUris: MutableState<List<Uri>>,
    pendingEnlargeModelType: MutableState<ModelType?>,
    historyContent: @Composable () -> Unit = {},
    settingsContent: @Composable () -> Unit = {},
    onDeleteAllHistory: (() -> Unit)? = null,
    viewModel: MainViewModel = hiltViewModel()
) {
    val selectedTab by viewModel.selectedTab.collectAsState()
    val credits by viewModel.credits.collectAsState()
    val hasPro by viewModel.hasPro.collectAsState()
    val hasPurchase by viewModel.hasPurchase.collectAsState()
    val isAdAvailable by viewModel.isAdAvailable.collectAsState()
    val isAdLoading by viewModel.isAdLoading.collectAsState()
    // policyState stays a State instead of a delegated value. Handlers that receive it read the
    // policy at tap time, not the value from when they were created.
    val policyState = viewModel.singleImageEntryPolicy.collectAsState()
    // Both states are typed Any? so they can be passed as MutableState<Any?> to the offline-choice
    // handler. The chooser opens only when the value equals true.
    val showModelChooser = remember { mutableStateOf<Any?>(false) }
    // Holds the prompt to show, or null for none. Only a SingleImageOfflineEntryPrompt here opens
    // the prompt dialog.
    val offlinePrompt = remember { mutableStateOf<Any?>(null) }
    // Null when the context is not an Activity, and then the watch-ad action does nothing.
    val activity = LocalContext.current as? Activity

    // Keyed on Unit, so it runs once when the screen enters composition and starts loading an ad
    // before the user asks for one.
    LaunchedEffect(Unit) { viewModel.preloadRewardedAd() }

    // The route a pick is for is saved, so when the activity was recreated while the picker was
    // open, the screen asks again and the answer still opens that route.
    val pickingFor = rememberSaveable { mutableStateOf<String?>(null) }
    // Picks one image, keeps it in the shared pending state and opens the route.
    val pickAndOpen: (String) -> Unit = { route ->
        pickingFor.value = route
        onPickImage { uri ->
            pickingFor.value = null
            // A cancelled pick returns null. Nothing is stored and no navigation happens, but
            // pickingFor was still cleared above.
            if (uri != null) {
                pendingImageUri.value = uri
                onNavigate(route)
            }
        }
    }
    // A non-null saved route restarts the pick once after recreation. In the usual case the value
    // is null and nothing happens.
    LaunchedEffect(Unit) { pickingFor.value?.let(pickAndOpen) }
    // The model is stored before the pick starts. A cancelled pick therefore leaves the last
    // chosen model in the pending state.
    val startEnlarge: (ModelType) -> Unit = { model ->
        pendingEnlargeModelType.value = model
        pickAndOpen(Screen.Enlarge.route)
    }
    // The chosen type is reported to the view model before the branch. Even the chooser path and
    // ALL record the selection.
    val onFunctionSelected: (PhotoAIType) -> Unit = { type ->
        viewModel.selectPhotoAIType(type)
        when (type) {
            // ENLARGER and UPSCALE open the model chooser instead of a picker. ENHANCE and SHARPEN
            // share the Adjust route, and ALL starts nothing.
            PhotoAIType.ENLARGER, PhotoAIType.UPSCALE -> showModelChooser.value = true
            PhotoAIType.RETOUCH -> pickAndOpen(Screen.Beauty.route)
            PhotoAIType.ENHANCE, PhotoAIType.SHARPEN -> pickAndOpen(Screen.Adjust.route)
            PhotoAIType.FILTER -> pickAndOpen(Screen.Filter.route)
            // Unlike the single pick, the batch result is stored and the batch route is opened for
            // any list the picker returns, including an empty one.
            PhotoAIType.BATCH_UPSCALE -> onPickMultipleImages { uris ->
                pendingImageUris.value = uris
                onNavigate(Screen.BatchUpscale.route)
            }
            PhotoAIType.ALL -> Unit
        }
    }

    // isPro is true with either a subscription or a purchase, and either one hides the credit
    // count and the earn and upgrade buttons.
    Scaffold(
        topBar = {
            IOSStyleHeader(
                tab = selectedTab,
                credits = credits,
                isPro = hasPro || hasPurchase,
                isAdLoading = isAdLoading,
                isAdAvailable = isAdAvailable,
                onWatchAd = { activity?.let { viewModel.showRewardedAd(it) } },
                onUpgrade = { onNavigate(Screen.Purchase.route) },
                onDeleteAllHistory = onDeleteAllHistory
            )
        },
        bottomBar = {
            NavigationBar {
                // Each TabItem is mapped to SelectedTab by its enum name. Every TabItem name must
                // match a SelectedTab entry, or valueOf throws IllegalArgumentException.
                TabItem.entries.forEach { item ->
                    val tab = SelectedTab.valueOf(item.name)
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { viewModel.selectTab(tab) },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(stringResource(item.titleRes)) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Only the selected tab's content is composed. Switching tabs drops any state the
            // previous tab remembered.
            when (selectedTab) {
                SelectedTab.HOME -> HomeContent(homeCards, onFunctionSelected)
                SelectedTab.HISTORY -> historyContent()
                SelectedTab.SETTINGS -> settingsContent()
            }
        }
    }

    // The value is compared with true because the state is typed Any?.
    if (showModelChooser.value == true) {
        // Online clears the chooser and starts the pick with ModelType.ONLINE. The offline
        // button's handler receives the live policy state and the chooser, prompt and
        // pending-model holders, so its decision uses the policy as it is at the moment of the
        // tap.
        AlertDialog(
            onDismissRequest = { showModelChooser.value = false },
            title = { Text(stringResource(R.string.upscale_entry_chooser_title)) },
            text = { Text(stringResource(R.string.upscale_entry_chooser_message)) },
            confirmButton = {
                Button(onClick = {
                    showModelChooser.value = false
                    startEnlarge(ModelType.ONLINE)
                }) { Text(stringResource(ModelType.ONLINE.labelRes)) }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = OfflineModelChoiceClick(
                        { model -> startEnlarge(model as ModelType) },
                        policyState,
                        showModelChooser,
                        offlinePrompt,
                        pendingEnlargeModelType as MutableState<Any?>
                    )::invoke
                ) { Text(stringResource(ModelType.OFFLINE.labelRes)) }
            }
        )
    }

    (offlinePrompt.value as? SingleImageOfflineEntryPrompt)?.let { prompt ->
        val policy = policyState.value
        // Both buttons clear the prompt first, which closes this dialog. The primary button always
        // switches to the online model. The secondary one may go on with the policy's offline
        // target.
        AlertDialog(
            onDismissRequest = { offlinePrompt.value = null },
            text = { Text(prompt.message) },
            confirmButton = {
                TextButton(onClick = {
                    offlinePrompt.value = null
                    startEnlarge(ModelType.ONLINE)
                }) { OfflinePromptPrimaryButtonContent(prompt)(this) }
            },
            dismissButton = {
                TextButton(onClick = {
                    offlinePrompt.value = null
                    // Only the recommendation lets the user go on offline; a required switch cancels.
                    if (policy.offlineEntryBehavior == SingleImageOfflineEntryBehavior.SHOW_ONLINE_RECOMMENDATION) {
                        startEnlarge(policy.offlineTapTargetModelType)
                    }
                }) { OfflinePromptSecondaryButtonContent(prompt, policyState)(this) }
            }
        )
    }
}

/**
 * Draws the tab title, the history actions and the credit strip. The help and delete-all icons
 * appear only on the HISTORY tab, and delete-all also needs a non-null handler. The three dialog
 * flags are remembered here, outside the view model.
 */
@Composable
private fun IOSStyleHeader(
    tab: SelectedTab,
    credits: Int,
    isPro: Boolean,
    isAdLoading: Boolean,
    isAdAvailable: Boolean,
    onWatchAd: () -> Unit,
    onUpgrade: () -> Unit,
    onDeleteAllHistory: (() -> Unit)?
) {
    val showEarnDialog = remember { mutableStateOf(false) }
    val showHistoryInfo = remember { mutableStateOf(false) }
    val showDeleteAll = remember { mutableStateOf(false) }
    // This when is used as a value, so it must cover every SelectedTab; a new tab needs a title
    // here.
    val title = when (tab) {
        SelectedTab.HOME -> R.string.app_name
        SelectedTab.HISTORY -> R.string.tab_history
        SelectedTab.SETTINGS -> R.string.tab_settings
    }
    Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier = Modifier.weight(1f)
            )
            if (tab == SelectedTab.HISTORY) {
                IconButton(onClick = { showHistoryInfo.value = true }) {
                    Icon(Icons.Default.Info, contentDescription = stringResource(R.string.cd_help), tint = Color.White)
                }
                if (onDeleteAllHistory != null) {
                    IconButton(onClick = { showDeleteAll.value = true }) {
                        Icon(Icons.Default.DeleteSweep, contentDescription = stringResource(R.string.cd_delete_all), tint = Color.White)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pro users see an unlimited label in place of the credit count and both buttons.
            if (isPro) {
                Text(stringResource(R.string.label_pro), color = PrimaryColor, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.label_unlimited_credits), color = Color.White)
            } else {
                Icon(Icons.Default.MonetizationOn, contentDescription = null, tint = PrimaryColor)
                // weight(1f) lets the count take the free width, which pushes the two buttons to
                // the end of the row.
                Text(credits.toString(), color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // This button only opens the explanation dialog. The ad starts from that dialog's
                // confirm button.
                OutlinedButton(onClick = { showEarnDialog.value = true }) {
                    WatchAdButtonContent(isAdLoading, isAdAvailable)(this)
                }
                Button(onClick = onUpgrade) { Text(stringResource(R.string.btn_upgrade_to_pro)) }
            }
        }
    }

    // Confirm closes the dialog before calling onWatchAd, which does nothing when no Activity is
    // available.
    if (showEarnDialog.value) {
        AlertDialog(
            onDismissRequest = { showEarnDialog.value = false },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { `ComposableSingletons$MainScreenKt`.`lambda-9`() }
                    IconButton(onClick = { showEarnDialog.value = false }) { `ComposableSingletons$MainScreenKt`.`lambda-11`() }
                }
            },
            text = `ComposableSingletons$MainScreenKt`.`lambda-10`,
            confirmButton = {
                Button(onClick = {
                    showEarnDialog.value = false
                    onWatchAd()
                }) { WatchAdButtonContent(isAdLoading, isAdAvailable)(this) }
            },
            dismissButton = {
                TextButton(onClick = { showEarnDialog.value = false }, content = `ComposableSingletons$MainScreenKt`.`lambda-8`)
            }
        )
    }
    if (showHistoryInfo.value) {
        AlertDialog(
            onDismissRequest = { showHistoryInfo.value = false },
            title = `ComposableSingletons$MainScreenKt`.`lambda-2`,
            text = `ComposableSingletons$MainScreenKt`.`lambda-3`,
            confirmButton = {
                TextButton(onClick = { showHistoryInfo.value = false }, content = `ComposableSingletons$MainScreenKt`.`lambda-1`)
            }
        )
    }
    // The handler is checked again here, so a null callback is never called even if the flag was
    // set while a handler was present.
    if (showDeleteAll.value && onDeleteAllHistory != null) {
        AlertDialog(
            onDismissRequest = { showDeleteAll.value = false },
            title = `ComposableSingletons$MainScreenKt`.`lambda-6`,
            text = `ComposableSingletons$MainScreenKt`.`lambda-7`,
            confirmButton = {
                TextButton(onClick = {
                    showDeleteAll.value = false
                    onDeleteAllHistory()
                }, content = `ComposableSingletons$MainScreenKt`.`lambda-4`)
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAll.value = false }, content = `ComposableSingletons$MainScreenKt`.`lambda-5`)
            }
        )
    }
}

/**
 * The home cards: a two-column grid with the batch card across both columns on wide screens, a
 * single list on phones.
 */
@Composable
private fun HomeContent(cards: List<HomeCard>, onFunctionSelected: (PhotoAIType) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // 600dp is the threshold. For example, a 411dp-wide window gets the single list, and an
        // 800dp-wide one gets the two-column grid.
        if (maxWidth >= 600.dp) {
            HomeGrid(cards, onFunctionSelected)
        } else {
            HomeList(cards, onFunctionSelected, 12.dp)
        }
    }
}

@Composable
private fun HomeGrid(cards: List<HomeCard>, onFunctionSelected: (PhotoAIType) -> Unit) {
    // keyOf gives each card's key by index. The key lambda below falls back to the index whenever
    // keyOf returns null.
    val keyOf = HomeCardGridItemKey(HomeCardGridNoKey, cards)
    // Only BATCH_UPSCALE spans the full line. With the current four cards, ENLARGER and RETOUCH
    // fill the first row. ENHANCE sits alone in the second, because BATCH_UPSCALE needs both
    // columns, and BATCH_UPSCALE takes the third.
    val spanOf: (LazyGridItemSpanScope, Any?) -> GridItemSpan = { scope, item ->
        GridItemSpan(if ((item as HomeCard).type == PhotoAIType.BATCH_UPSCALE) scope.maxLineSpan else 1)
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The index fallback guarantees every item a key, but a fallback index could clash with a
        // key keyOf returns for another card.
        items(
            count = cards.size,
            key = { index -> keyOf(index) ?: index },
            span = HomeCardGridItemSpan(spanOf, cards),
            contentType = HomeCardGridItemContentType({ null }, cards)
        ) { index ->
            HomeCardGridItemContent(cards, onFunctionSelected)(this, index)
        }
    }
}

@Composable
private fun HomeList(cards: List<HomeCard>, onFunctionSelected: (PhotoAIType) -> Unit, spacing: Dp) {
    // Same key scheme as the grid: a null from keyOf falls back to the card's index.
    val keyOf = HomeCardListItemKey(HomeCardListNoKey, cards)
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(spacing)
    ) {
        items(
            count = cards.size,
            key = { index -> keyOf(index) ?: index },
            contentType = HomeCardListItemContentType({ null }, cards)
        ) { index ->
            HomeCardListItemContent(cards, onFunctionSelected)(this, index)
        }
    }
}

/**
 * One card: a cropped 72dp square picture beside the title and the description. The whole card is
 * the tap target.
 */
@Composable
fun HomeCardView(card: HomeCard, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(card.imageRes),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.width(72.dp).height(72.dp)
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(stringResource(card.titleRes), style = MaterialTheme.typography.titleMedium, color = Color.White)
                // The description is held to two lines and clipped without an ellipsis, unlike the
                // gradient cards.
                Text(
                    stringResource(card.descRes),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.75f),
                    maxLines = 2
                )
            }
        }
    }
}

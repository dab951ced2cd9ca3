/*
 * Renders the settings list in sections of tappable rows and handles the review-access unlock.
 * SettingsSection wraps rows in an optionally titled card, and SettingRow draws each row. The
 * feedback row copies the support address to the clipboard and confirms it with a snackbar. For
 * the unlock, the dialog sends the typed code to SettingsViewModel, and an effect watches the
 * succeeded and failed flags, shows the matching snackbar and clears them.
 */
package com.app.aiimglarger.presentation.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import kotlinx.coroutines.launch

/**
 * The same address is copied to the clipboard and passed to the copied-email snackbar.
 */
private const val FEEDBACK_EMAIL = "support@photo-app.example"

/**
 * The settings list: support, help and about sections and the review-access row. The Settings tab
 * shows it without its own top bar, the Settings destination with one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onNavigateBack: () -> Unit = {},
    showTopBar: Boolean = true,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Unlock results arrive as two flags from the view model; the effect below reacts to them and
    // then clears them.
    val hasBatchReviewAccess by viewModel.hasBatchReviewAccess.collectAsState()
    val unlockSucceeded by viewModel.unlockSucceeded.collectAsState()
    val unlockFailed by viewModel.unlockFailed.collectAsState()
    // Dialog visibility and the typed code use remember, not rememberSaveable, so both are lost on
    // a configuration change.
    var showReviewDialog by remember { mutableStateOf(false) }
    var reviewCode by remember { mutableStateOf("") }

    // Runs whenever either flag changes. If both are set, success wins. A success closes the
    // dialog and empties the code; a failure leaves the dialog open with the code so it can be
    // corrected.
    LaunchedEffect(unlockSucceeded, unlockFailed) {
        if (unlockSucceeded || unlockFailed) {
            val message = if (unlockSucceeded) R.string.settings_review_access_enabled else R.string.settings_review_access_invalid_code
            if (unlockSucceeded) {
                showReviewDialog = false
                reviewCode = ""
            }
            // Clearing lets the same outcome fire again later. The snackbar is launched in the
            // screen's scope rather than awaited here, because a key change from clearing can
            // restart this effect and cancel its coroutine while showSnackbar is suspended.
            viewModel.clearUnlockEvents()
            scope.launch { snackbarHostState.showSnackbar(context.getString(message)) }
        }
    }

    // With showTopBar false the topBar slot is empty, but the snackbar host stays, so both modes
    // show unlock and copy messages.
    Scaffold(
        topBar = {
            if (showTopBar) {
                TopAppBar(
                    title = { Text(stringResource(R.string.tab_settings)) },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
                        }
                    }
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            // RateAndShareRows and PrivacyAndTermsRows are built with the context, then invoked
            // with this section's ColumnScope as their receiver.
            SettingsSection(stringResource(R.string.settings_support_us)) {
                RateAndShareRows(context)(this)
            }
            SettingsSection(stringResource(R.string.settings_help)) {
                // The address is copied with the plain-text label "email"; the snackbar is
                // launched because showSnackbar suspends and onClick cannot.
                SettingRow(
                    title = stringResource(R.string.settings_feedback_email),
                    icon = Icons.Default.Email,
                    iconTint = Color(0xFFFF9500),
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("email", FEEDBACK_EMAIL))
                        scope.launch { EmailCopiedSnackbar(snackbarHostState, context, FEEDBACK_EMAIL)(this) }
                    })
            }
            SettingsSection(stringResource(R.string.settings_about_us)) {
                PrivacyAndTermsRows(context)(this)
            }
            // A null title gives a card with no heading above it.
            SettingsSection(null) {
                SettingRow(
                    title = stringResource(R.string.settings_review_access_title),
                    icon = Icons.Default.VpnKey,
                    iconTint = Color(0xFF8E8E93),
                    onClick = {
                        if (hasBatchReviewAccess) {
                            // Once access is granted, the row only reports that in a snackbar and
                            // does not open the code dialog again.
                            scope.launch { ReviewAccessEnabledSnackbar(snackbarHostState, context)(this) }
                        } else {
                            showReviewDialog = true
                        }
                    })
            }
        }
    }

    if (showReviewDialog) {
        // Confirm sends the typed code to unlockBatchReviewAccess and leaves the dialog open; only
        // a success, through the effect above, closes it. Dismiss or cancel hides the dialog but
        // keeps the typed code.
        AlertDialog(
            onDismissRequest = { showReviewDialog = false },
            title = ComposableSingletons.lambda_3,
            text = {
                Column {
                    Text(stringResource(R.string.settings_review_access_message))
                    OutlinedTextField(
                        value = reviewCode,
                        onValueChange = { reviewCode = it },
                        label = ComposableSingletons.lambda_4,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.unlockBatchReviewAccess(reviewCode) }, content = ComposableSingletons.lambda_1)
            },
            dismissButton = {
                TextButton(onClick = { showReviewDialog = false }, content = ComposableSingletons.lambda_2)
            }
        )
    }
}

/** A titled card holding setting rows. */
@Composable
private fun SettingsSection(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // The heading is skipped for a null title, leaving just the card.
    if (title != null) {
        Text(
            title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 8.dp)
        )
    }
    // Each card has 16 dp of space below it, which separates consecutive sections.
    Card(Modifier.fillMaxWidth().padding(bottom = 16.dp), shape = RoundedCornerShape(12.dp)) {
        Column(content = content)
    }
}

/** One tappable row: tinted icon, title and a chevron. */
@Composable
internal fun SettingRow(title: String, icon: ImageVector, iconTint: Color, onClick: () -> Unit) {
    // clickable comes before padding in the modifier chain, so the whole padded row responds to
    // taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = iconTint)
        Spacer(Modifier.width(16.dp))
        // The title takes the remaining width, which pushes the chevron to the row's end.
        Text(title, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color(0xFF8E8E93))
    }
}

/*
 * Shows the store's products, buys or restores them, and shows Pro status and credits, all driven
 * by state flows on PurchaseViewModel. PurchaseScreen collects those flows, and its effect reacts
 * to each purchase outcome by turning loading off, then syncing status on success and resetting
 * the outcome. The buy button hands the selected product and the hosting Activity to
 * LaunchPurchaseFlow. Restore results come back as an alert whose dismissal can also leave the
 * screen. ProductItem draws one product, and ProMemberCard replaces the list once a purchase
 * exists.
 */
package com.app.aiimglarger.presentation.purchase

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.android.billingclient.api.ProductDetails
import com.app.aiimglarger.R
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.data.billing.PurchaseState
import com.app.aiimglarger.presentation.theme.MainColorGreen
import com.app.aiimglarger.presentation.theme.PrimaryColor
import kotlinx.coroutines.launch

/**
 * The purchase screen: the products the store lists, buying the selected one, restoring earlier
 * purchases, and the Pro state and credits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PurchaseScreen(
    onBack: () -> Unit,
    viewModel: PurchaseViewModel = hiltViewModel()
) {
    // Each flow is collected as Compose state, so any change in the view model recomposes the
    // screen; the delegated values are read from their State on each access.
    val products by viewModel.products.collectAsState()
    val selectedProductId by viewModel.selectedProductId.collectAsState()
    val purchaseState by viewModel.purchaseState.collectAsState()
    val hasPurchase by viewModel.hasPurchase.collectAsState()
    val purchaseType by viewModel.purchaseType.collectAsState()
    val credits by viewModel.credits.collectAsState()
    val showLoading by viewModel.showLoading.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()
    val closeAfterAlert by viewModel.closeAfterAlert.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The outcome of an opened purchase flow arrives through purchaseState; loading stays on until
    // it does.
    LaunchedEffect(purchaseState) {
        // The val binds the smart-cast state so the Error branch can read its message; any other
        // state falls through to else and does nothing.
        when (val state = purchaseState) {
            is PurchaseState.Success, PurchaseState.AlreadyOwned -> {
                viewModel.dismissLoading()
                viewModel.syncPurchaseStatus()
                // The reset matters because the effect is keyed on purchaseState. If the state
                // stayed at an outcome, a second identical outcome would leave the key unchanged
                // and the effect would not run again.
                viewModel.resetPurchaseState()
            }
            // Pending only drops the spinner and is not reset, so this effect runs again only when
            // purchaseState changes to another value.
            PurchaseState.Pending -> viewModel.dismissLoading()
            PurchaseState.Cancelled -> {
                viewModel.dismissLoading()
                // A cancel is reported as a short toast rather than an alert, and the screen stays
                // open.
                Toast.makeText(context, context.getString(R.string.status_cancelled), Toast.LENGTH_SHORT).show()
                viewModel.resetPurchaseState()
            }
            is PurchaseState.Error -> {
                viewModel.dismissLoading()
                Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
                viewModel.resetPurchaseState()
            }
            else -> Unit
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.label_pro_features)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The content scrolls inside a Box, so the loading indicator can sit over it without
            // shifting the layout.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    stringResource(R.string.label_purchase_tagline),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
                Text(stringResource(R.string.label_purchase_description), color = Color.White.copy(alpha = 0.75f))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Default.MonetizationOn, contentDescription = null, tint = PrimaryColor)
                    // With a purchase, the unlimited label replaces the number; otherwise the raw
                    // credits value is shown, so 3 shows as "3".
                    Text(
                        if (hasPurchase) stringResource(R.string.label_unlimited_credits) else credits.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
                // A purchase swaps the product list and buy button for the member card; the
                // restore button below appears in both cases.
                if (hasPurchase) {
                    ProMemberCard(purchaseType) {
                        // Opens the store's subscriptions page with an ACTION_VIEW intent, putting
                        // this app's package name in the package query parameter.
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions?package=${context.packageName}")
                            )
                        )
                    }
                } else {
                    // Tapping a row only records its productId in the view model; nothing is
                    // bought until the button below is pressed.
                    products.forEach { product ->
                        ProductItem(product, product.productId == selectedProductId) {
                            viewModel.selectProduct(product.productId)
                        }
                    }
                    // The button needs both a selected id and no loading. The click still does
                    // nothing if the selected product can't be resolved or the context is not an
                    // Activity, since LaunchPurchaseFlow takes an Activity.
                    Button(
                        onClick = {
                            val product = viewModel.getSelectedProduct()
                            val act = context as? Activity
                            if (product != null && act != null) {
                                // This runs in the composition's coroutine scope, so it is
                                // cancelled if the screen leaves composition; the purchase result
                                // returns through purchaseState to the effect above.
                                scope.launch { LaunchPurchaseFlow(viewModel, act, product)(this) }
                            }
                        },
                        enabled = selectedProductId != null && !showLoading,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.btn_upgrade_to_pro_version)) }
                }
                // Restore is shown to members and non-members alike and is disabled while loading.
                TextButton(
                    onClick = { viewModel.restorePurchases() },
                    enabled = !showLoading,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.btn_restore)) }
            }
            // Drawn after the Column inside the Box, so the centered spinner is layered on top of
            // the list.
            if (showLoading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
    }

    // The dialog is shown for as long as alertMessage is non-null; clearing the message is what
    // closes it.
    alertMessage?.let { message ->
        val dismissAlert = {
            // A successful restore asks to leave the page once its alert is read.
            val close = closeAfterAlert
            viewModel.clearAlertMessage()
            if (close) onBack()
        }
        // Tapping outside and tapping OK share dismissAlert, so either one clears the message and
        // leaves the screen when closeAfterAlert was set. closeAfterAlert is copied first because
        // the delegated property reads the state live on each access.
        AlertDialog(
            onDismissRequest = dismissAlert,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = dismissAlert) { Text(stringResource(R.string.btn_ok)) } }
        )
    }
}

/** One product: lifetime shows its own texts, subscriptions the store's name and description. */
@Composable
private fun ProductItem(product: ProductDetails, selected: Boolean, onClick: () -> Unit) {
    // A product counts as lifetime only when its id equals BillingManager.LIFETIME_PURCHASE
    // exactly; every other id uses the store's name and description.
    val isLifetime = product.productId == BillingManager.LIFETIME_PURCHASE
    // The price comes from the one-time offer first, then from the first pricing phase of the
    // first subscription offer, and is an empty string if neither exists. A subscription product
    // has no one-time offer, so it takes the second path.
    val price = product.oneTimePurchaseOfferDetails?.formattedPrice
        ?: product.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
        ?: ""
    // selectable gives the card selected semantics, and only the selected card gets the 2 dp
    // primary border.
    Card(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick),
        border = if (selected) BorderStroke(2.dp, PrimaryColor) else null
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (isLifetime) stringResource(R.string.label_lifetime_access) else product.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White
                )
                Text(
                    if (isLifetime) stringResource(R.string.label_lifetime_desc) else product.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.75f)
                )
            }
            Text(price, fontWeight = FontWeight.Bold, color = Color.White)
        }
    }
}

/** The Pro state: its type and status; a subscription can be managed in the store. */
@Composable
private fun ProMemberCard(purchaseType: String?, onManageSubscription: () -> Unit) {
    // Kotlin's nullable equals gives false for a null purchaseType, so an unknown type shows the
    // renewal text and manage button like a subscription. Case is ignored, so "LIFETIME" also
    // matches.
    val isLifetime = purchaseType.equals("lifetime", ignoreCase = true)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.label_pro_member),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = PrimaryColor
            )
            // The type row is left out when the type is null; otherwise a non-lifetime type is
            // shown with its first letter capitalized, so "monthly" becomes "Monthly".
            if (purchaseType != null) {
                Row {
                    Text(stringResource(R.string.label_subscription_type), color = Color.White, modifier = Modifier.weight(1f))
                    Text(
                        if (isLifetime) stringResource(R.string.label_lifetime_access) else purchaseType.replaceFirstChar { it.uppercase() },
                        color = Color.White
                    )
                }
            }
            // Status is always shown as active; in this file the card is composed only when
            // hasPurchase is true.
            Row {
                Text(stringResource(R.string.label_status), color = Color.White, modifier = Modifier.weight(1f))
                Text(stringResource(R.string.label_status_active), color = MainColorGreen)
            }
            if (!isLifetime) {
                Text(stringResource(R.string.label_subscription_renew_info), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.75f))
            }
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.label_thank_you_support), color = Color.White)
            // Only non-lifetime purchases get the manage button, which runs the store-opening
            // callback passed in by the caller.
            if (!isLifetime) {
                OutlinedButton(onClick = onManageSubscription, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.btn_manage_subscription))
                }
            }
        }
    }
}

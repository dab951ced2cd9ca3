package com.app.aiimglarger.presentation.enlarge

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each collected message in a snackbar. */
internal class SnackbarMessageCollector(val snackbarHostState: SnackbarHostState) : FlowCollector<String> { override suspend fun emit(value: String) { snackbarHostState.showSnackbar(value) } }

/*
 * Draws the privacy policy and terms of use settings rows; tapping either one opens a fixed web
 * page through an ACTION_VIEW intent. The class is itself a composable function of ColumnScope, so
 * a settings column calls it with its own scope. The context given to the constructor starts both
 * activities.
 */
package com.app.aiimglarger.presentation.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal class PrivacyAndTermsRows(private val context: Context) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        SettingRow(
            title = stringResource(R.string.settings_privacy_policy),
            icon = Icons.Default.Lock,
            iconTint = Color(0xFF0059FF),
            onClick = {
                try {
                    // ACTION_VIEW with only a data URI lets the system choose a browser or another
                    // app that handles the link.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("https://photo-app.example/privacy-policy")
                    }
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // view the link; the catch below absorbs it, so the tap then has no effect.
                    context.startActivity(intent)
                } catch (e: Exception) { }
            })
        SettingRow(
            title = stringResource(R.string.settings_terms_of_use),
            icon = Icons.Default.Description,
            iconTint = Color(0xFF00CC8A),
            onClick = {
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("https://photo-app.example/terms")
                    }
                    // Same flow as the privacy row, only with the terms page as its link.
                    context.startActivity(intent)
                } catch (e: Exception) { }
            })
    }
}

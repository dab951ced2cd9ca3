/*
 * Draws two settings rows: one opens the app's store listing for rating, the other shares a text
 * message about the app. The links and the share message are built from the context's package
 * name, so they point at whichever app runs this code. The class is a composable function of
 * ColumnScope and is called inside a settings column.
 */
package com.app.aiimglarger.presentation.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal class RateAndShareRows(private val context: Context) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        SettingRow(
            title = stringResource(R.string.settings_rate_the_app),
            icon = Icons.Default.Star,
            iconTint = Color(0xFF0059FF),
            onClick = {
                try {
                    val playStore = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("market://details?id=${context.packageName}")
                    }
                    context.startActivity(playStore)
                } catch (e: Exception) {
                    // No store app handled the market link, open the web store page instead
                    val webStore = Intent(Intent.ACTION_VIEW).apply {
                        // The same listing as an https link, which a browser can open when no
                        // store app is present.
                        data = Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
                    }
                    context.startActivity(webStore)
                }
            })
        SettingRow(
            title = stringResource(R.string.settings_share_the_app),
            icon = Icons.Default.Share,
            iconTint = Color(0xFF259CF4),
            onClick = {
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The package name is passed as the format argument of the share message
                    // string.
                    putExtra(
                        Intent.EXTRA_TEXT,
                        context.getString(R.string.settings_share_app_message, context.packageName)
                    )
                }
                try {
                    // createChooser always shows the share sheet, titled by the chooser string,
                    // instead of sending straight to a remembered default app.
                    context.startActivity(
                        Intent.createChooser(
                            share,
                            context.getString(R.string.settings_share_chooser_title)
                        )
                    )
                } catch (e: Exception) { }
            })
    }
}

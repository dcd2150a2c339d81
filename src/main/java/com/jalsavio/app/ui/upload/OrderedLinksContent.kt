/*
 * Shows the links as one monospace text block with one link per line, kept in list order, and an
 * empty list gives empty text.
 */
package com.jalsavio.app.ui.upload

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.jalsavio.app.ui.theme.AppType

internal class OrderedLinksContent(
    private val orderedLinks: List<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // joinToString adds separators only between entries, so no trailing newline appears.
        Text(
            text = orderedLinks.joinToString("\n"),
            color = MaterialTheme.colorScheme.onSurface,
            style = AppType.caption.copy(fontFamily = FontFamily.Monospace)
        )
    }
}

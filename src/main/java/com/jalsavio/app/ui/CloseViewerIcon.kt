/*
 * Draws a close icon as reusable composable content, with a content description that gives
 * accessibility services a spoken label.
 */
package com.jalsavio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val CloseViewerIcon: @Composable (() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭预览",
        tint = Color.White
    )
}

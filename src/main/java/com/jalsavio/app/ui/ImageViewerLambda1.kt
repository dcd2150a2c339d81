/*
 * Draws a close icon as reusable composable content, with a content description that gives
 * accessibility services a spoken label.
 */
package com.jalsavio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val `ImageViewerLambda-1`: @Composable (() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭预览",
        tint = androidx.compose.ui.graphics.Color.White
    )
}

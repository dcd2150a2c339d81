/*
 * Provides a fixed label for a row-scoped slot, drawn in the AppType.body text style.
 */
package com.jalsavio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalsavio.app.ui.theme.AppType

internal val LoadMoreLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("加载更多", style = AppType.body)
}
